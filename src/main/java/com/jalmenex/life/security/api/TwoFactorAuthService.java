package com.jalmenex.life.security.api;

import com.jalmenex.life.common.dto.AccessRestriction;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.dto.TwoFactorAuthType;
import com.jalmenex.life.security.dto.UserType;
import com.jalmenex.life.security.exceptions.AuthenticationException;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

import org.joda.time.DateTime;

/**
 * Service interface for the second factor authentication.
 */
@Remote
public interface TwoFactorAuthService {

    /**
     * Constant identifier to activate {@link TwoFactorAuthSetting}.
     */
    public static final String ACTIVATE_SECOND_FACTOR_SETTING = "activateSecondFactorSetting";

    /**
     * Stores a complete second factor setting on behalf of a user.
     * 
     * @param secondFactorSetting
     *            the setting to persist
     * @return the persisted setting including the generated data
     */
    @Nonnull
    TwoFactorAuthSetting initializeSecondFactorSetting(@Nonnull TwoFactorAuthSetting secondFactorSetting);

    /**
     * Finds all settings of the current user.
     * 
     * @return list of all settings of a user
     */
    @Nonnull
    Collection<TwoFactorAuthSetting> findSettings();

    /**
     * Finds the active {@link TwoFactorAuthSetting} of a (pro-)user.
     * 
     * @param cgmId
     *            The identifier of the (pro-)user to find his active setting
     * @param userType
     *            The {@link UserType} of the user to find his active setting
     * @return The found setting or {@code null} if no active setting exists
     *         <P>
     *         <b>For internal use by RestApi-application only.</b>
     *         </P>
     */
    @AccessRestriction(rest = false)
    TwoFactorAuthSetting findActiveSecondFactorSetting(@Nonnull String cgmId, @Nullable UserType userType);

    /**
     * Finds all two-factor authentication settings associated to a (pro-)user.
     * 
     * @param cgmId
     *            The identifier of the (pro-)user to find his 2FA settings
     * @return The found settings
     */
    @Nonnull
    Collection<TwoFactorAuthSetting> findSettingsByCgmId(String cgmId);

    /**
     * Verifies a setting by a code.
     * 
     * @param settingId
     *            technical id of a setting
     * @param cgmId
     *            The CGM ID of the owner
     * @param rawCode
     *            code to verify
     * @return verified setting
     */
    TwoFactorAuthSetting verifySecondFactorSetting(@Nonnull String settingId, @Nonnull String cgmId,
            @Nullable String rawCode);

    /**
     * Activates the second factor setting.
     * 
     * @param settingId
     *            id of the setting to activate
     * @param authToken
     *            containing the credentials to verify
     * @param rawCode
     *            code to verify
     * @return activated {@link TwoFactorAuthSetting}
     * @throws AuthenticationException
     *             in case of a verification error
     */
    TwoFactorAuthSetting activateSecondFactorSetting(@Nonnull String settingId, @Nullable AuthToken authToken,
            @Nullable String rawCode) throws AuthenticationException;

    /**
     * Deletes a two-factor authentication assigned to the user if it is not active.
     * 
     * @param settingId
     *            technical id of the setting
     */
    void deleteSecondFactorSetting(@Nonnull String settingId);

    /**
     * Clean up unverified settings.
     * 
     * @param timeStamp
     *            time until which entries are to be found and removed
     * @return count of removed entries
     */
    int cleanUnverifiedSettings(DateTime timeStamp);

    /**
     * Aborts the second factor process by resetting all necessary attributes.
     * 
     * @param type
     *            The {@link TwoFactorAuthType} that indicates for which type the the process should abort
     * 
     * @param cgmId
     *            The CGM ID of the pro user to negotiate a possible active second factor
     */
    void abortSecondFactor(TwoFactorAuthType type, String cgmId);

    /**
     * Internal implementation method for initializing the second factor.
     *
     * @param secondFactorSetting
     *            The second factor to initiate
     * @param userId
     *            The user to assign the second factor to
     * @param userType
     *            The type of the user
     * @return the stored second factor
     */
    @AccessRestriction(rest = false)
    TwoFactorAuthSetting initializeSecondFactorSettingImpl(TwoFactorAuthSetting secondFactorSetting, String userId, UserType userType);

    /**
    * Deactivate second factor authentication for a given user if he has one.
    *
    * @param cgmId
    *            user ID of the user.
    * @param type
    *            Type of the user (patient or pro user)
    * @param twoFactorId
    *            The ID of the two factor setting to be deactivated
    * @return
    *         The deactivated second factor setting
    *         <P>
    *         <b>For internal use by RestApi-application only.</b>
    *         </P>
    */
    @AccessRestriction(rest = false)
    TwoFactorAuthSetting deactivateSecondFactorSetting(@Nonnull String cgmId, @Nonnull String twoFactorId,
            @Nonnull UserType type);

    /**
     * Checks whether an active 2FA exists for a given user id.
     *
     * @param cgmId
     *            the id to check for
     *            <P>
     *            <b>For internal use by RestApi-application only</b>
     *            </P>
     */
    @AccessRestriction(rest = false)
    Boolean activeSettingExistsByUser(String cgmId, UserType type);

    /**
     * Remove all two-factor settings that are associated to the given user.
     *
     * @param userId
     *            user ID of the user.
     */
    @AccessRestriction(rest = false)
    void removeAllSecondFactorSettings(String userId);

}
