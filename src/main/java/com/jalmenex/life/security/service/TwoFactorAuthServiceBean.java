/*
 * Holds TOTP second-factor settings and verification timestamps in two in-memory maps that live as
 * long as the singleton. initializeSecondFactorSettingImpl creates a setting that is unverified
 * and inactive. verifySecondFactorSetting marks it verified when it accepts a code, and
 * activateSecondFactorSetting makes it active while switching off the owner's other settings. A
 * successful verification also stamps the owner's entry in the cookie map. cleanUnusedCookies ages
 * those entries out, and getCookie removes the one for the current pro user. The remove helper
 * prunes either map by predicate and reports how many entries went.
 */
package com.jalmenex.life.security.service;

import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.api.TwoFactorAuthCookieService;
import com.jalmenex.life.security.api.TwoFactorAuthService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.dto.TwoFactorAuthType;
import com.jalmenex.life.security.dto.UserType;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.EJB;
import javax.ejb.Singleton;

import org.joda.time.DateTime;

import static java.util.stream.Collectors.toList;

/**
 * Keeps the TOTP settings and 2FA cookies in memory.
 */
@Singleton
public class TwoFactorAuthServiceBean implements TwoFactorAuthService, TwoFactorAuthCookieService {
    /**
     * Keyed by setting id. Insertion order decides which active setting
     * findActiveSecondFactorSetting returns first.
     */
    private final Map<String, TwoFactorAuthSetting> settings = new LinkedHashMap<>();
    /**
     * Maps an owner id to the time of its latest successful verification.
     */
    private final Map<String, DateTime> cookies = new HashMap<>();
    private final GoogleAuthenticator authenticator = new GoogleAuthenticator();

    @EJB
    private ProUserService proUserService;

    @Override
    @Nonnull
    public TwoFactorAuthSetting initializeSecondFactorSetting(@Nonnull TwoFactorAuthSetting secondFactorSetting) {
        return initializeSecondFactorSettingImpl(secondFactorSetting, secondFactorSetting.getCgmId(),
                secondFactorSetting.getUserType());
    }

    @Override
    @Nonnull
    public Collection<TwoFactorAuthSetting> findSettings() {
        // The owner id comes from proUserService.getProUserById with null arguments, which the
        // tests use as the logged-in pro user.
        return findSettingsByCgmId(proUserService.getProUserById(null, null).getId());
    }

    @Override
    public TwoFactorAuthSetting findActiveSecondFactorSetting(@Nonnull String cgmId, @Nullable UserType userType) {
        // When userType is null, any active setting of the owner matches. Returns null when
        // nothing does.
        return findSettingsByCgmId(cgmId).stream().filter(setting -> setting.isActive()
                && (userType == null || userType == setting.getUserType())).findFirst().orElse(null);
    }

    @Override
    @Nonnull
    public Collection<TwoFactorAuthSetting> findSettingsByCgmId(String cgmId) {
        // Collects into a new list, so callers can change setting fields while iterating it.
        return settings.values().stream().filter(setting -> setting.getCgmId().equals(cgmId)).collect(toList());
    }

    @Override
    public TwoFactorAuthSetting verifySecondFactorSetting(@Nonnull String settingId, @Nonnull String cgmId,
            @Nullable String rawCode) {
        TwoFactorAuthSetting setting = settings.get(settingId);
        // A wrong owner or a bad code leaves the setting untouched and still returns it, so
        // callers must check isVerified.
        if (setting.getCgmId().equals(cgmId) && isValid(setting, rawCode)) {
            setting.setVerified(true);
            cookies.put(cgmId, DateTime.now());
        }
        return setting;
    }

    @Override
    public TwoFactorAuthSetting activateSecondFactorSetting(@Nonnull String settingId, @Nullable AuthToken authToken,
            @Nullable String rawCode) throws AuthenticationException {
        TwoFactorAuthSetting setting = settings.get(settingId);
        // A setting verified earlier needs no code. Otherwise rawCode must pass isValid.
        if (!setting.isVerified() && !isValid(setting, rawCode)) {
            throw new AuthenticationException("Second factor not verified");
        }
        if (authToken != null) {
            ProUserServiceBean.checkToken(authToken, proUserService.findProUserById(setting.getCgmId()));
        }
        // All of the owner's settings, this one included, are switched off before this one is
        // switched on. This keeps at most one active setting per owner through this path.
        findSettingsByCgmId(setting.getCgmId()).forEach(other -> other.setActive(false));
        setting.setVerified(true);
        setting.setActive(true);
        return setting;
    }

    @Override
    public void deleteSecondFactorSetting(@Nonnull String settingId) {
        // An active setting is never removed here; for one, the call does nothing.
        remove(settings, setting -> setting.getId().equals(settingId) && !setting.isActive());
    }

    @Override
    public int cleanUnverifiedSettings(DateTime timeStamp) {
        // Removes unverified settings created at or before timeStamp and returns the count. For
        // example, a timestamp one minute before creation removes none.
        return remove(settings, setting -> !setting.isVerified() && !setting.getCreated().isAfter(timeStamp));
    }

    @Override
    public void abortSecondFactor(TwoFactorAuthType type, String cgmId) {
        remove(settings, setting -> !setting.isVerified() && setting.getType() == type
                && setting.getCgmId().equals(cgmId));
    }

    @Override
    public TwoFactorAuthSetting initializeSecondFactorSettingImpl(TwoFactorAuthSetting secondFactorSetting,
            String userId, UserType userType) {
        // Any id, secret or flags already on the incoming object are overwritten. The same object
        // is stored and returned.
        secondFactorSetting.setId(UUID.randomUUID().toString());
        secondFactorSetting.setCgmId(userId);
        secondFactorSetting.setUserType(userType);
        secondFactorSetting.setType(TwoFactorAuthType.TOTP);
        secondFactorSetting.setSecret(authenticator.createCredentials().getKey());
        secondFactorSetting.setVerified(false);
        secondFactorSetting.setActive(false);
        secondFactorSetting.setCreated(DateTime.now());
        settings.put(secondFactorSetting.getId(), secondFactorSetting);
        return secondFactorSetting;
    }

    @Override
    public TwoFactorAuthSetting deactivateSecondFactorSetting(@Nonnull String cgmId, @Nonnull String twoFactorId,
            @Nonnull UserType type) {
        TwoFactorAuthSetting setting = settings.get(twoFactorId);
        // Both owner and user type must match; otherwise the setting comes back unchanged.
        if (setting.getCgmId().equals(cgmId) && setting.getUserType() == type) {
            setting.setActive(false);
        }
        return setting;
    }

    @Override
    public Boolean activeSettingExistsByUser(String cgmId, UserType type) {
        return findActiveSecondFactorSetting(cgmId, type) != null;
    }

    @Override
    public void removeAllSecondFactorSettings(String userId) {
        remove(settings, setting -> setting.getCgmId().equals(userId));
    }

    @Override
    public void getCookie() {
        cookies.remove(proUserService.getProUserById(null, null).getId());
    }

    @Override
    public int cleanUnusedCookies() {
        // The retention is read from security.cookieDays on every call and defaults to 30. With
        // 30, a cookie stamped 31 days ago is removed and one from 29 days ago stays. With 0,
        // every cookie stamped up to now goes.
        DateTime oldest = DateTime.now().minusDays(Integer.getInteger("security.cookieDays", 30));
        return remove(cookies, time -> !time.isAfter(oldest));
    }

    private boolean isValid(TwoFactorAuthSetting setting, String rawCode) {
        // The 1-to-9-digit check rejects signs and letters and keeps parseInt in int range, since
        // 999999999 is below Integer.MAX_VALUE.
        return rawCode != null && rawCode.matches("\\d{1,9}")
                && authenticator.authorize(setting.getSecret(), Integer.parseInt(rawCode));
    }

    private static <T> int remove(Map<String, T> map, Predicate<T> filter) {
        int before = map.size();
        // Removing through values() drops whole entries. The count is the drop in size.
        map.values().removeIf(filter);
        return before - map.size();
    }
}
