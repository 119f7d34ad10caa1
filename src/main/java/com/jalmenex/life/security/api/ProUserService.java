package com.jalmenex.life.security.api;

import com.jalmenex.life.catalogs.dto.Country;
import com.jalmenex.life.common.dto.AccessRestriction;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserFilter;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserRole;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.exceptions.AuthenticationException;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

/**
 * Service interface to handle pro users.
 */
@Remote
public interface ProUserService {
    /**
     * Finds a pro user by username.
     * 
     * @param username
     *            username to use
     * @return found pro user with authentication info object
     *         <P>
     *         <b>For internal use by restfulApi only. </b>
     *         </P>
     */
    @Nullable
    @AccessRestriction(rest = false)
    ProUser findByUsername(@Nonnull String username);

    /**
     * Finds all institutions of a given pro user.
     * 
     * @param username
     *            username of the pro user
     * @return list of institution data of a pro user
     *         <P>
     *         <b>For internal use by restfulApi only. </b>
     *         </P>
     */
    @Nullable
    @AccessRestriction(rest = false)
    Collection<ProUserInstitutionData> findInstitutionsByUsername(@Nonnull String username);

    /**
     * Fetches the institutions of a given pro user.
     * 
     * @param proUserId
     *            id of the pro user whose data to search
     * @return all institutions of a pro user
     */
    @Nonnull
    Collection<ProUserInstitutionData> getInstitutionsByProUserId(@Nonnull String proUserId);

    /**
     * Finds all permissions of a pro user at a given institution.
     * 
     * @param proUserId
     *            pro user UUID
     * @param institutionId
     *            institution UUID
     * @return list of all permissions
     *         <P>
     *         <b>For internal use by restfulApi only. </b>
     *         </P>
     */
    @Nullable
    @AccessRestriction(rest = false)
    Collection<String> findPermissionsByProUserInstitution(@Nonnull String proUserId, @Nonnull String institutionId);

    /**
     * Finds all pro users of an institution that have a given permission. If a start page is given, it is
     * ignored. If page is null or only contains a max value, no sorting is applied.
     * 
     * @param permission
     *            permission to check
     * @param institutionId
     *            institution UUID
     * @param page
     *            optional lists page
     * @return list of all eligible pro users
     *         <P>
     *         <b>For internal use by restfulApi only. </b>
     *         </P>
     */
    @AccessRestriction(rest = false)
    @Nullable
    Collection<ProUser> findProUserByInstitutionPermission(@Nonnull String permission,
            @Nonnull String institutionId, @Nullable ListPage page);

    /**
     * Fetches a pro user by id.
     * 
     * @param proUserId
     *            the id of the user to fetch
     * @param skipCache
     *            whether the cache should be skipped
     * @return the found user
     */
    @Nonnull
    ProUser getProUserById(@Nullable String proUserId, @Nullable Boolean skipCache);

    /**
     * Fetches data of a user at an institution where the status matches the given value.
     * 
     * @param proUserId
     *            id of the pro user
     * @param institutionId
     *            id of the institution
     * @param status
     *            optional status, null omits the status check
     * @return if an entry exists, it's returned, null otherwise
     */
    @Nullable
    ProUserInstitutionData findInstitutionDataByProUserInstitution(@Nonnull String proUserId,
            @Nonnull String institutionId, @Nullable ProUserInstitutionStatus status);

    /**
     * Creates a new pro user.
     * 
     * @param proUser
     *            the pro user
     * @param credential
     *            credential to store for the pro user, null if not used
     * @return pro user
     *           with id set from newly created user
     */
    @Nonnull
    ProUser createProUser(@Nonnull ProUser proUser, Credential credential);

    /**
     * Adds roles to a pro user.
     * 
     * @param proUserId
     *            the id of the user to add
     * @param roles
     *            collection of roles to add
     * @return the updated pro user
     */
    @Nonnull
    ProUser addRoles(@Nonnull String proUserId, @Nonnull Collection<ProUserRole> roles);

    /**
     * Removes a pro user role.
     * 
     * @param proUserId
     *            the id of the user to remove
     * @param roles
     *            collection of roles to remove
     * @return the updated pro user instance
     */
    @Nonnull
    ProUser removeRoles(@Nonnull String proUserId, @Nonnull Collection<ProUserRole> roles);

    /**
     * Updates the roles of a given pro user. Removes existing roles, adds provided ones. The update is done by
     * replacing the complete list at once. Hibernate then decides to change, add, remove single entries of the
     * overall roles collection. This makes this method safe for concurrent updates in adding and removing
     * single roles.
     * 
     * @param userId
     *            id of the user to update
     * @param roles
     *            list of roles to set
     * @return the updated pro user
     */
    ProUser updateRoles(@Nonnull String userId, @Nonnull Collection<ProUserRole> roles);

    /**
     * Updates a given pro user institution data entry without changing the unset fields.
     * 
     * @param institutionData
     *            the entry to update
     * @return the updated instance of the data
     */
    ProUserInstitutionData updateProUserInstitutionData(@Nonnull ProUserInstitutionData institutionData);

    /**
     * Deletes a given pro user institution data entry.
     * 
     * @param proUserInstitutionDataId
     *            the UUID of the data entry to delete
     */
    void deleteProUserInstitutionData(@Nonnull String proUserInstitutionDataId);

    /**
     * Changes a given pro user's password.
     * 
     * @param authToken
     *            authentication token
     * @param user
     *            the pro user to change the password of containing the password to set
     */
    void changePassword(@Nonnull AuthToken authToken, @Nonnull ProUser user) throws AuthenticationException;

    /**
     * Finds all pro users of an institution. If a start page is given, it is ignored. If page is null or only
     * contains a max value, no sorting is applied.
     * 
     * @param institutionId
     *            the id of the institution
     * @param status
     *            the optional status to search
     * @param page
     *            optional lists page
     * @return list of all pro users of the institution with matching status
     */
    @Nullable
    Collection<ProUser> findProUsersOfInstitution(@Nonnull String institutionId,
            @Nullable ProUserInstitutionStatus status, @Nullable ListPage page);

    /**
     * Finds the first pro user of an institution that has the role "allAccess".
     * 
     * @return the found pro user
     */
    @Nullable
    ProUser findAisProUserOfInstitution();

    /**
     * Updates a given pro user profile that is given. Do not use this method to change user
     * institution, user roles or passwords.
     * 
     * @param proUser
     *            the pro user to update
     * @return the updated pro object
     */
    @Nonnull
    ProUser updateProUserProfile(@Nonnull ProUser proUser) throws AuthenticationException;

    /**
     * Checks whether the given name is already used by an active user.
     * 
     * @param proUserName
     *            the user name to check
     * @return {@code true} if the user name is assigned to an active user, {@code false} otherwise
     */
    boolean proUserNameExists(@Nonnull String proUserName);

    /**
     * Checks whether the given e-mail is already used by an active user.
     * 
     * @param email
     *            the e-mail address to check
     * @return {@code true} if the e-mail address is assigned to an active user, {@code false} otherwise
     */
    boolean proUserEmailExists(@Nonnull String email);

    /**
     * Sets a new password for the given user.
     * 
     * @param proUser
     *            the user to reset the password of
     * @param proUserInstitutionData
     *            the pro user institution data containing the information to send with the email
     */
    void resetProUserPassword(@Nonnull ProUser proUser, @Nonnull ProUserInstitutionData proUserInstitutionData);

    /**
     * Uploads a new image or updates an existing image for the current pro user.
     * 
     * @param image
     *            image to update or upload
     * @return name of the new image or null if an exception occurs
     */
    String uploadImage(byte[] image) throws AuthenticationException;

    /**
     * Deletes the current image of the current pro user.
     */
    void deleteImage() throws AuthenticationException;

    /**
     * Finds the active pro users.
     * 
     * @param authToken
     *            authToken to check
     * @return list of available pro users
     */
    Collection<ProUser> findActiveProUsers(AuthToken authToken) throws AuthenticationException;

    /**
     * Get the url of a profile picture.
     * 
     * @param imageName
     *            the name of the picture
     * @return
     *         The url to the profilePicture.
     */
    String getImageURL(@Nullable String imageName);

    /**
     * Checks whether the pro user ID of the current pro user is set, confirmed, and both exist. Use this method
     * to ensure the current pro user is persistent.
     * 
     * @return UUID if the pro user is existing persistent
     *         <P>
     *         <b>For internal use in account portal only</b>
     *         </P>
     */
    @AccessRestriction(rest = false)
    String getCurrentProUserIdChecked();

    /**
     * Confirms the given pro user if the current active pro user has the same institution and has the
     * permission "pro_user.activate".
     * 
     * @param proUserId
     *            the pro user to confirm
     * @return {@code true} if account confirmed, {@code false} otherwise
     */
    @AccessRestriction(rest = false)
    boolean confirmProUser(@Nonnull String proUserId);

    /**
     * Find call center user.
     * 
     * @return found call center pro user
     */
    @Nonnull
    Collection<ProUser> findCallCenter();

    /**
     * Find pro user by id.
     * 
     * @param id
     *            id of the pro user to find
     * @return found pro user
     */
    @AccessRestriction(rest = false)
    @Nullable
    ProUser findProUserById(String id);

    /**
     * Checks if there is an active PRO user with that ID.
     * 
     * @param id
     *            the ID of the user
     * 
     * @return true or false
     */
    @AccessRestriction(rest = false)
    boolean existsById(String id);

    /**
     * Check if all users exist and are assigned to an institution.
     * 
     * @param proUserIds
     *            ids of pro users to check
     * @param institutionId
     *            id of the institution to check
     * @return true if all pro users are of the given institution, else false
     */
    @AccessRestriction(rest = false)
    boolean areProUsersOfInstitution(@Nullable Collection<String> proUserIds,
            @Nullable String institutionId);

    /**
     * Get the IDs of all pro users that are active in the given institution.
     * 
     * @param institutionId
     *            institution to search the pro users at
     * @return found users
     */
    @AccessRestriction(rest = false)
    @Nullable
    Collection<String> findProUserIdsOfInstitution(@Nonnull String institutionId);

    /**
     * Stores a complete second factor setting on behalf of a user.
     * 
     * @param secondFactorSetting
     *            the setting to persist
     * @return the persisted setting including the generated data
     */
    @Nonnull
    TwoFactorAuthSetting initializeSecondFactorSetting(TwoFactorAuthSetting secondFactorSetting);

    /**
     * Activates the second factor setting.
     * 
     * @param settingId
     *            id of the setting to activate
     * @param authToken
     *            containing the old credentials
     * @return activated {@link TwoFactorAuthSetting}
     * @throws AuthenticationException
     *             in case of a verification error
     */
    @Nonnull
    TwoFactorAuthSetting activateSecondFactorSetting(@Nonnull String settingId, @Nullable AuthToken authToken)
            throws AuthenticationException;

    /**
     * Deactivates a second factor authentication settings.
     * 
     * @param settingId
     *            id of the setting to deactivate
     * @return the deactivated entity
     */
    @Nonnull
    TwoFactorAuthSetting deactivateSecondFactorSetting(@Nonnull String settingId);

    /**
     * Resets the status of a pro user's two-factor authentication. This method handles the change of assigned
     * roles accordingly.
     * 
     * @param proUserId
     *         Identifier of the pro user whose two-factor authentication is going to be reset, {@code null} checks the logged in pro user.
     */
    void resetSecondFactorSetting(@Nullable String proUserId);

    /**
     * Gets a single 2FA for the current user if activated
     * 
     * @return the found active setting, {@code null} if none found
     */
    TwoFactorAuthSetting findActiveSecondFactorSetting();

    /**
     * Checks whether the currently logged in pro user has any active two-factor authentication settings associated.
     * 
     * @return {@code true} if the logged in pro user has any configured two-factor authentication.
     */
    Boolean hasActiveTwoFactorAuthSetting();

    /**
     * Allows to check whether a given list of pro user ids has configured two-factor authentication.
     * 
     * @param proUserIds
     *         Collection of pro user identifiers to check the configured two-factor status.
     * @return Map with the status of the two-factor configuration for the given list of pro user identifiers.
     */
    @Nonnull
    Map<String, Boolean> findTwoFactorStatus(@Nonnull Collection<String> proUserIds);

    /**
     * Sends Emails to all pro users with permission pro_user.read of the given institution. CC the pro user if given.
     * 
     * @param institutionId
     *            Id of the institution whose DPOs should be notified.
     * @param proUser
     *            Affected Pro User
     * @param messagingTemplateUseCase
     *            Messaging template to use
     */
    @AccessRestriction(rest = false)
    void sendMailToPracticeAdmin(String institutionId, ProUser proUser, MessagingTemplateUseCase messagingTemplateUseCase);

    /**
     * Send email related to call center
     * 
     * @param institutionId
     *            Id of the institution whose DPOs should be notified.
     * @param proUser
     *            Affected Pro User
     * @param messagingTemplateUseCase
     *            Messaging template to use
     */
    @AccessRestriction(rest = false)
    void sendCallCenterStatusEmail(String institutionId, ProUser proUser, MessagingTemplateUseCase messagingTemplateUseCase);

    /**
     * Send email related to a pro user (non-CC)
     * 
     * @param institutionId
     *            Id of the institution whose DPOs should be notified.
     * @param proUser
     *            Affected Pro User
     * @param messagingTemplateUseCase
     *            Messaging template to use
     */
    @AccessRestriction(rest = false)
    void sendProUserStatusEmail(String institutionId, ProUser proUser, MessagingTemplateUseCase messagingTemplateUseCase);

    /**
     * Returns the locale of the given country as a string.
     *
     * @param country
     *            the given country
     * @return String of ISO language
     */
    @AccessRestriction(rest = false)
    String getLocale(Country country);

    /**
     * Deletes the logged in pro user
     */
    void deleteProUser();

    /**
     * Deletes a pro user by a pro user filter.
     * 
     * @param proUserFilter
     *            The filter for identifying the pro user to delete
     * @return The deleted pro user object
     */
    @AccessRestriction(rest = false)
    ProUser deleteProUserByFilter(@Nonnull ProUserFilter proUserFilter);

    /**
     * Request change password for the given user name.
     * 
     * @param userName
     *            name of the user who's password should be changed
     */
    void requestChangePassword(@Nonnull String userName);

    /**
     * Sends mail to all user of a given institution.
     * 
     * @param institutionId
     *            id of the given institution
     * @param subject
     *            subject of the mail
     * @param message
     *            text of the mail
     */
    @AccessRestriction(rest = false)
    void sendMailToAllUsersOfInstitution(@Nonnull String institutionId, @Nonnull String subject,
            @Nullable String message);
    
	/**
	 * Sends mail to a given national order processing partner.
	 * 
	 * @param nationalOrderProcessingId
	 *            id of the given national order processing partner
	 * @param subject
	 *            subject of the mail
	 * @param message
	 *            text of the mail
	 */
	@AccessRestriction(rest = false)
	void sendMailToNationalOrderProcessing(@Nonnull String nationalOrderProcessingId, @Nonnull String subject,
			@Nullable String message);
}
