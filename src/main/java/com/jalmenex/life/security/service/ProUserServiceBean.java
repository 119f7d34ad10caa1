/*
 * Keeps pro users, their institution memberships and their credentials in three in-memory maps
 * inside a singleton bean, and answers lookups, permission checks, mail and two-factor requests
 * from them. A user's permissions at an institution require a membership entry there; each held
 * role is then resolved by id through ProUserRoleService, and deleted roles are dropped. Activity
 * is derived rather than stored: a user is active when any membership entry is ACTIVE. The caller
 * is found by matching the container principal's name to a username, and two-factor work is passed
 * to TwoFactorAuthService with that user's id and PRO_USER.
 */
package com.jalmenex.life.security.service;

import com.jalmenex.life.catalogs.dto.Country;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.security.api.ProUserRoleService;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.api.TwoFactorAuthService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserFilter;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserRole;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.dto.UserType;
import com.jalmenex.life.security.exceptions.AuthenticationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * Keeps the pro users and their institution entries in memory.
 */
@Singleton
public class ProUserServiceBean implements ProUserService {
    /**
     * Users by id in insertion order; select and findByUsername scan it in that order, so when
     * usernames repeat the earliest created user wins.
     */
    private final Map<String, ProUser> users = new LinkedHashMap<>();
    /**
     * Membership entries under their own id, scanned linearly whenever a user's institutions are
     * needed.
     */
    private final Map<String, ProUserInstitutionData> entries = new LinkedHashMap<>();
    /**
     * Credentials by pro user id; written on create and removed on delete.
     */
    private final Map<String, Credential> credentials = new HashMap<>();

    @EJB
    private ProUserRoleService roleService;

    @EJB
    private TwoFactorAuthService twoFactorAuthService;

    @Resource
    private SessionContext context;

    @Resource
    private Session mailSession;

    /**
     * Passes only when token and user both exist and the login name and password equal the user's
     * username and password exactly, case included; callers pass a looked-up user, so an unknown
     * name also ends in Invalid token.
     */
    static void checkToken(AuthToken token, ProUser user) throws AuthenticationException {
        if (token == null || user == null || token.getPassword() == null
                || !token.getLoginName().equals(user.getUsername()) || !token.getPassword().equals(user.getPassword())) {
            throw new AuthenticationException("Invalid token");
        }
    }

    @Override
    @Nullable
    public ProUser findByUsername(@Nonnull String username) {
        // Linear scan over all users with an exact, case-sensitive match.
        return select(user -> username.equals(user.getUsername())).stream().findFirst().orElse(null);
    }

    @Override
    @Nullable
    public Collection<ProUserInstitutionData> findInstitutionsByUsername(@Nonnull String username) {
        ProUser user = findByUsername(username);
        return user == null ? null : getInstitutionsByProUserId(user.getId());
    }

    @Override
    @Nonnull
    public Collection<ProUserInstitutionData> getInstitutionsByProUserId(@Nonnull String proUserId) {
        return entries.values().stream().filter(entry -> proUserId.equals(entry.getProUserId())).collect(toList());
    }

    @Override
    @Nullable
    public Collection<String> findPermissionsByProUserInstitution(@Nonnull String proUserId,
            @Nonnull String institutionId) {
        // No entry at that institution, in any status, means no permissions; an UNCONFIRMED entry
        // still grants the role permissions.
        if (findInstitutionDataByProUserInstitution(proUserId, institutionId, null) == null) {
            return new HashSet<>();
        }
        // Each held role is resolved again by id, so permissions reflect the stored role rather
        // than the object on the user, and unknown or deleted roles add nothing. Example: holding
        // admin and allAccess yields pro_user.create, read and activate, each kept once in the
        // set.
        return users.get(proUserId).getRoles().stream().map(role -> roleService.findRoleById(role.getId()))
                .filter(role -> role != null && !role.isDeleted()).flatMap(role -> role.getPermissions().stream())
                .collect(toSet());
    }

    @Override
    @Nullable
    public Collection<ProUser> findProUserByInstitutionPermission(@Nonnull String permission,
            @Nonnull String institutionId, @Nullable ListPage page) {
        // Computes the permission set at the institution separately for every user, then sorts and
        // trims through page.
        return page(select(user -> findPermissionsByProUserInstitution(user.getId(), institutionId)
                .contains(permission)), page);
    }

    @Override
    @Nonnull
    public ProUser getProUserById(@Nullable String proUserId, @Nullable Boolean skipCache) {
        // A null id means the caller; an unknown id, or a caller without a matching user, throws
        // IllegalArgumentException.
        ProUser user = proUserId == null ? currentUser() : users.get(proUserId);
        if (user == null) {
            throw new IllegalArgumentException("No pro user " + proUserId);
        }
        return user;
    }

    @Override
    @Nullable
    public ProUserInstitutionData findInstitutionDataByProUserInstitution(@Nonnull String proUserId,
            @Nonnull String institutionId, @Nullable ProUserInstitutionStatus status) {
        // The first entry at the institution wins; a null status accepts any status.
        return getInstitutionsByProUserId(proUserId).stream().filter(entry -> institutionId.equals(
                entry.getInstitutionId()) && (status == null || status == entry.getStatus())).findFirst().orElse(null);
    }

    @Override
    @Nonnull
    public ProUser createProUser(@Nonnull ProUser proUser, Credential credential) {
        // Any supplied id is replaced; the user's own institutionId gets one UNCONFIRMED entry, so
        // the new user is not active until an entry is set to ACTIVE.
        proUser.setId(UUID.randomUUID().toString());
        // addRoles and removeRoles change the roles in place, so a null becomes an empty mutable
        // list.
        if (proUser.getRoles() == null) {
            proUser.setRoles(new ArrayList<>());
        }
        users.put(proUser.getId(), proUser);
        // A null credential is allowed and simply not stored.
        if (credential != null) {
            credentials.put(proUser.getId(), credential);
        }
        ProUserInstitutionData entry = new ProUserInstitutionData();
        entry.setId(UUID.randomUUID().toString());
        entry.setProUserId(proUser.getId());
        entry.setInstitutionId(proUser.getInstitutionId());
        entry.setStatus(ProUserInstitutionStatus.UNCONFIRMED);
        entries.put(entry.getId(), entry);
        return proUser;
    }

    @Override
    @Nonnull
    public ProUser addRoles(@Nonnull String proUserId, @Nonnull Collection<ProUserRole> roles) {
        ProUser user = getProUserById(proUserId, null);
        // Removing by id first avoids duplicates: adding a role already held replaces it with the
        // passed object instead of holding it twice.
        removeRoles(proUserId, roles);
        user.getRoles().addAll(roles);
        return user;
    }

    @Override
    @Nonnull
    public ProUser removeRoles(@Nonnull String proUserId, @Nonnull Collection<ProUserRole> roles) {
        ProUser user = getProUserById(proUserId, null);
        for (ProUserRole role : roles) {
            // Matches by id, not by object identity, so a role object from the role service
            // removes the user's own copy.
            user.getRoles().removeIf(own -> own.getId().equals(role.getId()));
        }
        return user;
    }

    @Override
    public ProUser updateRoles(@Nonnull String userId, @Nonnull Collection<ProUserRole> roles) {
        ProUser user = getProUserById(userId, null);
        // Copies into a new list, so later changes to the argument do not reach the user and the
        // list stays modifiable.
        user.setRoles(new ArrayList<>(roles));
        return user;
    }

    @Override
    public ProUserInstitutionData updateProUserInstitutionData(@Nonnull ProUserInstitutionData institutionData) {
        // Only non-null fields overwrite, so null means keep; the stored entry is changed in place
        // and returned.
        ProUserInstitutionData entry = entries.get(institutionData.getId());
        if (institutionData.getProUserId() != null) {
            entry.setProUserId(institutionData.getProUserId());
        }
        if (institutionData.getInstitutionId() != null) {
            entry.setInstitutionId(institutionData.getInstitutionId());
        }
        if (institutionData.getStatus() != null) {
            entry.setStatus(institutionData.getStatus());
        }
        return entry;
    }

    @Override
    public void deleteProUserInstitutionData(@Nonnull String proUserInstitutionDataId) {
        // Removing an unknown id does nothing.
        entries.remove(proUserInstitutionDataId);
    }

    @Override
    public void changePassword(@Nonnull AuthToken authToken, @Nonnull ProUser user) throws AuthenticationException {
        // The token is checked against the stored user, not the passed one; only the password is
        // taken from the argument.
        checkToken(authToken, users.get(user.getId()));
        users.get(user.getId()).setPassword(user.getPassword());
    }

    @Override
    @Nullable
    public Collection<ProUser> findProUsersOfInstitution(@Nonnull String institutionId,
            @Nullable ProUserInstitutionStatus status, @Nullable ListPage page) {
        // A null status accepts members in any status; order and size then follow page.
        return page(select(user -> findInstitutionDataByProUserInstitution(user.getId(), institutionId, status)
                != null), page);
    }

    @Override
    @Nullable
    public ProUser findAisProUserOfInstitution() {
        ProUser current = currentUser();
        // Searches only the caller's own institution and matches held roles by name, not id; the
        // first user in insertion order holding an allAccess role is returned.
        return current == null ? null : findProUsersOfInstitution(current.getInstitutionId(), null, null).stream()
                .filter(user -> user.getRoles().stream().anyMatch(role -> "allAccess".equals(role.getName())))
                .findFirst().orElse(null);
    }

    @Override
    @Nonnull
    public ProUser updateProUserProfile(@Nonnull ProUser proUser) throws AuthenticationException {
        // Only the caller may change their own profile, and only the email is copied; other fields
        // of the argument are ignored.
        ProUser user = loggedIn();
        if (!user.getId().equals(proUser.getId())) {
            throw new AuthenticationException("Not the profile of the current user");
        }
        user.setEmail(proUser.getEmail());
        return user;
    }

    @Override
    public boolean proUserNameExists(@Nonnull String proUserName) {
        ProUser user = findByUsername(proUserName);
        // A name counts as existing only when its user is active, so the name of an unconfirmed
        // user reads as free.
        return user != null && isActive(user.getId());
    }

    @Override
    public boolean proUserEmailExists(@Nonnull String email) {
        return !select(user -> email.equals(user.getEmail()) && isActive(user.getId())).isEmpty();
    }

    @Override
    public void resetProUserPassword(@Nonnull ProUser proUser, @Nonnull ProUserInstitutionData proUserInstitutionData) {
        // Looks the user up by id, so an unknown id throws before any password changes.
        mailNewPassword(getProUserById(proUser.getId(), null));
    }

    @Override
    public String uploadImage(byte[] image) throws AuthenticationException {
        ProUser user = loggedIn();
        // Writes under a fresh random name first and deletes the old image afterwards, so a failed
        // write keeps the current image and returns null.
        String name = UUID.randomUUID().toString();
        try {
            Files.write(imageDirectory().resolve(name), image);
        } catch (IOException e) {
            return null;
        }
        deleteImage();
        user.setImageName(name);
        return name;
    }

    @Override
    public void deleteImage() throws AuthenticationException {
        ProUser user = loggedIn();
        if (user.getImageName() != null) {
            // The name is cleared whether or not the file removal succeeds.
            imageDirectory().resolve(user.getImageName()).toFile().delete();
            user.setImageName(null);
        }
    }

    @Override
    public Collection<ProUser> findActiveProUsers(AuthToken authToken) throws AuthenticationException {
        // The caller must present a valid token for a stored user; the result then lists every
        // active user across all institutions.
        checkToken(authToken, findByUsername(authToken.getLoginName()));
        return select(user -> isActive(user.getId()));
    }

    @Override
    public String getImageURL(@Nullable String imageName) {
        // The base comes from the security.imageUrl system property, else /images/, and is joined
        // without a separator: /images/ plus abc gives /images/abc.
        return imageName == null ? null : System.getProperty("security.imageUrl", "/images/") + imageName;
    }

    @Override
    public String getCurrentProUserIdChecked() {
        ProUser user = currentUser();
        // Unlike currentUser, this fails with IllegalStateException when the caller has no user or
        // no ACTIVE entry.
        if (user == null || !isActive(user.getId())) {
            throw new IllegalStateException("No active current pro user");
        }
        return user.getId();
    }

    @Override
    public boolean confirmProUser(@Nonnull String proUserId) {
        ProUser current = currentUser();
        // The target needs an entry, in any status, at the caller's current institution, and the
        // caller needs pro_user.activate there; otherwise the result is false and nothing changes.
        ProUserInstitutionData entry = current == null ? null
                : findInstitutionDataByProUserInstitution(proUserId, current.getInstitutionId(), null);
        if (entry == null || !findPermissionsByProUserInstitution(current.getId(), current.getInstitutionId())
                .contains("pro_user.activate")) {
            return false;
        }
        // Setting this one entry to ACTIVE is enough for the target to count as active wherever
        // isActive is used.
        entry.setStatus(ProUserInstitutionStatus.ACTIVE);
        return true;
    }

    @Override
    @Nonnull
    public Collection<ProUser> findCallCenter() {
        return select(ProUser::isCallCenter);
    }

    @Override
    @Nullable
    public ProUser findProUserById(String id) {
        return users.get(id);
    }

    @Override
    public boolean existsById(String id) {
        // Existence here means active, so an inactive or unknown id gives false.
        return id != null && isActive(id);
    }

    @Override
    public boolean areProUsersOfInstitution(@Nullable Collection<String> proUserIds, @Nullable String institutionId) {
        // Null arguments give false; an empty id collection gives true, because allMatch holds
        // when there are no elements.
        return proUserIds != null && institutionId != null && proUserIds.stream()
                .allMatch(id -> findInstitutionDataByProUserInstitution(id, institutionId, null) != null);
    }

    @Override
    @Nullable
    public Collection<String> findProUserIdsOfInstitution(@Nonnull String institutionId) {
        // Only ACTIVE members are listed.
        return findProUsersOfInstitution(institutionId, ProUserInstitutionStatus.ACTIVE, null).stream()
                .map(ProUser::getId).collect(toList());
    }

    @Override
    @Nonnull
    public TwoFactorAuthSetting initializeSecondFactorSetting(TwoFactorAuthSetting secondFactorSetting) {
        return twoFactorAuthService.initializeSecondFactorSettingImpl(secondFactorSetting, currentId(),
                UserType.PRO_USER);
    }

    @Override
    @Nonnull
    public TwoFactorAuthSetting activateSecondFactorSetting(@Nonnull String settingId, @Nullable AuthToken authToken)
            throws AuthenticationException {
        return twoFactorAuthService.activateSecondFactorSetting(settingId, authToken, null);
    }

    @Override
    @Nonnull
    public TwoFactorAuthSetting deactivateSecondFactorSetting(@Nonnull String settingId) {
        return twoFactorAuthService.deactivateSecondFactorSetting(currentId(), settingId, UserType.PRO_USER);
    }

    @Override
    public void resetSecondFactorSetting(@Nullable String proUserId) {
        // A null id resets the caller's own settings.
        twoFactorAuthService.removeAllSecondFactorSettings(proUserId == null ? currentId() : proUserId);
    }

    @Override
    public TwoFactorAuthSetting findActiveSecondFactorSetting() {
        return twoFactorAuthService.findActiveSecondFactorSetting(currentId(), UserType.PRO_USER);
    }

    @Override
    public Boolean hasActiveTwoFactorAuthSetting() {
        return twoFactorAuthService.activeSettingExistsByUser(currentId(), UserType.PRO_USER);
    }

    @Override
    @Nonnull
    public Map<String, Boolean> findTwoFactorStatus(@Nonnull Collection<String> proUserIds) {
        // toMap throws IllegalStateException when the input holds the same id twice.
        return proUserIds.stream().collect(toMap(id -> id,
                id -> twoFactorAuthService.activeSettingExistsByUser(id, UserType.PRO_USER)));
    }

    @Override
    public void sendMailToPracticeAdmin(String institutionId, ProUser proUser,
            MessagingTemplateUseCase messagingTemplateUseCase) {
        // Mails every user of the institution holding pro_user.read, with the given user on copy;
        // the subject is the use case name and the body the username.
        mail(findProUserByInstitutionPermission("pro_user.read", institutionId, null), proUser,
                messagingTemplateUseCase.name(), proUser == null ? null : proUser.getUsername());
    }

    @Override
    public void sendCallCenterStatusEmail(String institutionId, ProUser proUser,
            MessagingTemplateUseCase messagingTemplateUseCase) {
        // Recipients are all call-center users across institutions; proUser supplies only the body
        // text and must not be null here.
        mail(findCallCenter(), null, messagingTemplateUseCase.name(), proUser.getUsername());
    }

    @Override
    public void sendProUserStatusEmail(String institutionId, ProUser proUser,
            MessagingTemplateUseCase messagingTemplateUseCase) {
        mail(Collections.singleton(proUser), null, messagingTemplateUseCase.name(), proUser.getUsername());
    }

    @Override
    public String getLocale(Country country) {
        // Takes the language of the first available locale whose country equals the ISO code, so
        // the result follows the JVM's locale order; null when none matches.
        return Arrays.stream(Locale.getAvailableLocales()).filter(locale -> locale.getCountry()
                .equals(country.getIsoCode())).map(Locale::getLanguage).findFirst().orElse(null);
    }

    @Override
    public void deleteProUser() {
        // Deletes the caller's own account; with no matching user, getProUserById throws.
        delete(getProUserById(null, null));
    }

    @Override
    public ProUser deleteProUserByFilter(@Nonnull ProUserFilter proUserFilter) {
        // Deletes only the first match in insertion order; any further matching users are kept.
        ProUser user = select(candidate -> (proUserFilter.getUsername() == null
                || proUserFilter.getUsername().equals(candidate.getUsername())) && (proUserFilter.getEmail() == null
                || proUserFilter.getEmail().equals(candidate.getEmail()))).stream().findFirst().orElse(null);
        if (user != null) {
            delete(user);
        }
        return user;
    }

    @Override
    public void requestChangePassword(@Nonnull String userName) {
        ProUser user = findByUsername(userName);
        // Does nothing for an unknown name.
        if (user != null) {
            mailNewPassword(user);
        }
    }

    @Override
    public void sendMailToAllUsersOfInstitution(@Nonnull String institutionId, @Nonnull String subject,
            @Nullable String message) {
        mail(findProUsersOfInstitution(institutionId, null, null), null, subject, message);
    }

    @Override
    public void sendMailToNationalOrderProcessing(@Nonnull String nationalOrderProcessingId, @Nonnull String subject,
            @Nullable String message) {
        // Treats the given id as an institution id and mails all its members in any status.
        sendMailToAllUsersOfInstitution(nationalOrderProcessingId, subject, message);
    }

    private ProUser currentUser() {
        // Null when the principal name matches no username.
        return findByUsername(context.getCallerPrincipal().getName());
    }

    /**
     * Turns a missing caller into the checked AuthenticationException used by the profile and
     * image methods.
     */
    private ProUser loggedIn() throws AuthenticationException {
        ProUser user = currentUser();
        if (user == null) {
            throw new AuthenticationException("No logged-in pro user");
        }
        return user;
    }

    /**
     * Removes the user, its credential, all of its membership entries and its two-factor settings;
     * the roles in the role service are not touched.
     */
    private void delete(ProUser user) {
        users.remove(user.getId());
        credentials.remove(user.getId());
        entries.values().removeIf(entry -> user.getId().equals(entry.getProUserId()));
        twoFactorAuthService.removeAllSecondFactorSettings(user.getId());
    }

    private void mailNewPassword(ProUser user) {
        // The new password is a random UUID set before mailing, so it stays changed even when
        // sending throws.
        user.setPassword(UUID.randomUUID().toString());
        mail(Collections.singleton(user), null, "New password", user.getPassword());
    }

    private void mail(Collection<ProUser> to, ProUser copy, String subject, String text) {
        try {
            MimeMessage message = new MimeMessage(mailSession);
            // With no argument the sender is the mail session's default local address.
            message.setFrom();
            for (ProUser user : to) {
                message.addRecipients(Message.RecipientType.TO, user.getEmail());
            }
            if (copy != null) {
                message.addRecipients(Message.RecipientType.CC, copy.getEmail());
            }
            message.setSubject(subject);
            message.setText(text == null ? "" : text);
            // getAllRecipients is null when no address was added, so an empty recipient list sends
            // nothing instead of failing.
            if (message.getAllRecipients() != null) {
                Transport.send(message);
            }
        } catch (MessagingException e) {
            // Any MessagingException, including a failed send, becomes an unchecked
            // IllegalStateException.
            throw new IllegalStateException("Mail not sent", e);
        }
    }

    private static Path imageDirectory() {
        // security.imageDirectory wins, else the JVM temp directory.
        return Paths.get(System.getProperty("security.imageDirectory", System.getProperty("java.io.tmpdir")));
    }

    /**
     * Returns a new list, so page can sort and trim it without touching the map.
     */
    private List<ProUser> select(Predicate<ProUser> filter) {
        return users.values().stream().filter(filter).collect(toList());
    }

    /**
     * Resolves the caller through getProUserById, so a caller with no matching user gets
     * IllegalArgumentException.
     */
    private String currentId() {
        return getProUserById(null, null).getId();
    }

    private boolean isActive(String proUserId) {
        // Being active in any one institution is enough; a user with no entries is inactive.
        return getInstitutionsByProUserId(proUserId).stream()
                .anyMatch(entry -> entry.getStatus() == ProUserInstitutionStatus.ACTIVE);
    }

    private static List<ProUser> page(List<ProUser> users, ListPage page) {
        // Sorts in place by username, so the list from select is reordered; a null ascending keeps
        // insertion order.
        if (page != null && page.getAscending() != null) {
            Comparator<ProUser> byName = Comparator.comparing(ProUser::getUsername);
            users.sort(page.getAscending() ? byName : byName.reversed());
        }
        // Example: max 2 on five users returns a new list of the first two after sorting; when max
        // is not below the size, the list itself is returned.
        if (page != null && page.getMax() != null && users.size() > page.getMax()) {
            return new ArrayList<>(users.subList(0, page.getMax()));
        }
        return users;
    }
}
