/*
 * Runs each service through its api interface against the shared container from Example. The
 * container and the beans' in-memory maps persist between tests, so each test uses its own user
 * names and institution ids. Tests that count settings or cookies first clear entries left by
 * earlier tests. mailedTo empties the mail boxes after each check, and tokens are checked by
 * verifying their signature with SECRET.
 */
package com.jalmenex.life.security.service;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.jalmenex.life.catalogs.dto.Country;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.security.dto.*;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.serviceinformation.dto.StepType;
import com.jalmenex.life.serviceinformation.dto.WorkflowPropertiesKeys;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.openejb.api.LocalClient;
import org.joda.time.DateTime;
import org.junit.Test;

import static com.jalmenex.life.communication.dto.MessagingTemplateUseCase.PRO_USER_ACTIVATED;
import static com.jalmenex.life.security.dto.ProUserInstitutionStatus.ACTIVE;
import static com.jalmenex.life.security.dto.StepStatus.*;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonMap;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;

/**
 * Tests the beans through the api interfaces.
 */
@LocalClient
public class ServiceBeansTest extends Example {
    /**
     * 32 ASCII characters give 32 bytes, the HS256 key minimum for MACSigner and MACVerifier.
     */
    private static final String SECRET = "0123456789abcdef0123456789abcdef";

    @Test
    public void rolesOfAnInstitution() {
        ProUserRole role = roleService.createRole(role("i1"));
        role.setName("doctor");
        roleService.updateRole(role);
        // The renamed role must be visible through the institution lookup.
        assertEquals("doctor", roleService.findRolesForInstitution("i1").iterator().next().getName());
        roleService.deleteRole(role);
        assertTrue(roleService.findRoleById(role.getId()).isDeleted());
        // After deletion, the institution lookup is expected to return null rather than an empty
        // collection.
        assertNull(roleService.findRolesForInstitution("i1"));
    }

    @Test
    public void defaultRoles() throws Exception {
        assertEquals(roleService.findDefaultRoleByName("admin").getId(), roleService.getDefaultAdminRole().getId());
        createUser("dora", "i2", roleService.getDefaultAdminRole());
        createUser("eve", "i2");
        login("dora");
        // dora holds the admin role and sees two default roles. eve, who has no roles, sees none.
        assertEquals(2, roleService.getDefaultRoles().size());
        login("eve");
        assertTrue(roleService.getDefaultRoles().isEmpty());
    }

    @Test
    public void proUsers() throws Exception {
        ProUser ann = createUser("ann", "i3", roleService.getDefaultAdminRole());
        ProUser bob = createUser("bob", "i3");
        // bob's name is expected not to count as existing until ann confirms him below.
        assertFalse(proUserService.proUserNameExists("bob"));
        login("bob");
        // A user without the admin role cannot confirm, here himself.
        assertFalse(proUserService.confirmProUser(bob.getId()));
        login("ann");
        assertEquals(ann.getId(), proUserService.getProUserById(null, null).getId());
        assertTrue(proUserService.confirmProUser(bob.getId()));
        assertTrue(proUserService.existsById(bob.getId()));
        assertTrue(proUserService.proUserNameExists("bob"));
    }

    @Test
    public void institutions() throws Exception {
        ProUser carl = createUser("carl", "i4");
        ProUser dan = createUser("dan", "i5");
        ProUserInstitutionData update = new ProUserInstitutionData();
        update.setId(proUserService.findInstitutionsByUsername("carl").iterator().next().getId());
        update.setStatus(ACTIVE);
        // Activating carl's institution record returns the record for i4, after which carl is the
        // only active user there.
        assertEquals("i4", proUserService.updateProUserInstitutionData(update).getInstitutionId());
        assertEquals(1, proUserService.findProUsersOfInstitution("i4", ACTIVE, null).size());
        assertTrue(proUserService.areProUsersOfInstitution(singleton(carl.getId()), "i4"));
        // False as soon as one of the ids, here dan's, belongs to another institution.
        assertFalse(proUserService.areProUsersOfInstitution(Arrays.asList(carl.getId(), dan.getId()), "i4"));
        // findActiveProUsers authenticates the token first. dan's own account is left out, and a
        // wrong password throws.
        List<String> active = names(proUserService.findActiveProUsers(token("dan", "pw")));
        assertTrue(active.contains("carl") && !active.contains("dan"));
        assertThrows(AuthenticationException.class, () -> proUserService.findActiveProUsers(token("dan", "x")));
    }

    @Test
    public void rolesAndPermissions() {
        ProUserRole reader = roleService.createRole(role("i6"));
        ProUser xia = createUser("xia", "i6");
        createUser("yan", "i6", reader);
        createUser("zed", "i6", reader);
        proUserService.addRoles(xia.getId(), Arrays.asList(reader, roleService.getDefaultAdminRole()));
        proUserService.removeRoles(xia.getId(), singleton(reader));
        // After reader is removed only the admin role is left, and its permissions are expected to
        // number three.
        assertEquals(3, proUserService.findPermissionsByProUserInstitution(xia.getId(), "i6").size());
        proUserService.updateRoles(xia.getId(), singleton(reader));
        // updateRoles replaces the whole role set, leaving only reader's single permission.
        assertEquals(singleton("patient.read"), proUserService.findPermissionsByProUserInstitution(xia.getId(), "i6"));
        ListPage page = new ListPage();
        page.setAscending(false);
        page.setMax(2);
        // Descending order with a page size of two returns zed, then yan.
        assertEquals(Arrays.asList("zed", "yan"),
                names(proUserService.findProUserByInstitutionPermission("patient.read", "i6", page)));
        roleService.deleteRole(reader);
        // Deleting the role removes its permission from every holder.
        assertTrue(proUserService.findProUserByInstitutionPermission("patient.read", "i6", null).isEmpty());
    }

    @Test
    public void passwordAndProfile() throws Exception {
        ProUser fred = createUser("fred", "i7");
        ProUser gil = createUser("gil", "i7");
        fred.setPassword("new");
        // A wrong password and another user's token are both rejected before the password changes.
        assertThrows(AuthenticationException.class, () -> proUserService.changePassword(token("fred", "x"), fred));
        assertThrows(AuthenticationException.class, () -> proUserService.changePassword(token("gil", "pw"), fred));
        proUserService.changePassword(token("fred", "pw"), fred);
        // Throws unless the new password now authenticates.
        proUserService.findActiveProUsers(token("fred", "new"));
        login("fred");
        fred.setEmail("fred@example.com");
        assertEquals("fred@example.com", proUserService.updateProUserProfile(fred).getEmail());
        // The logged-in user fred cannot update gil's profile.
        assertThrows(AuthenticationException.class, () -> proUserService.updateProUserProfile(gil));
    }

    @Test
    public void images() throws Exception {
        createUser("gina", "i8");
        login("gina");
        // uploadImage returns a file name relative to the temp directory.
        Path first = Paths.get(System.getProperty("java.io.tmpdir"), proUserService.uploadImage(new byte[] {1}));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(first));
        String second = proUserService.uploadImage(new byte[] {2});
        // A second upload deletes the earlier file.
        assertFalse(Files.exists(first));
        assertEquals("/images/" + second,
                proUserService.getImageURL(proUserService.findByUsername("gina").getImageName()));
        proUserService.deleteImage();
        assertFalse(Files.exists(first.resolveSibling(second)));
        logout();
        // Without a login the upload is refused.
        assertThrows(AuthenticationException.class, () -> proUserService.uploadImage(new byte[] {3}));
    }

    @Test
    public void deletion() throws Exception {
        createUser("hal", "i9");
        createUser("ida", "i9");
        ProUserFilter filter = new ProUserFilter();
        filter.setUsername("hal");
        // Deleting by username returns the deleted user.
        assertEquals("hal", proUserService.deleteProUserByFilter(filter).getUsername());
        filter.setUsername(null);
        filter.setEmail("ida@example.org");
        proUserService.deleteProUserByFilter(filter);
        assertTrue(proUserService.findProUsersOfInstitution("i9", null, null).isEmpty());
        // Once ida is gone, the same filter matches nobody and yields null.
        assertNull(proUserService.deleteProUserByFilter(filter));
        createUser("hank", "i9");
        login("hank");
        // deleteProUser removes the logged-in user.
        proUserService.deleteProUser();
        assertNull(proUserService.findByUsername("hank"));
    }

    @Test
    public void locale() {
        Country country = new Country();
        country.setIsoCode("PL");
        assertEquals("pl", proUserService.getLocale(country));
        country.setIsoCode("JP");
        // The country code maps to a language code, so JP yields ja.
        assertEquals("ja", proUserService.getLocale(country));
    }

    @Test
    public void practiceAdminMail() throws Exception {
        createUser("pa1", "i10", roleService.getDefaultAdminRole());
        createUser("pa2", "i11", roleService.getDefaultAdminRole());
        proUserService.sendMailToPracticeAdmin("i10", createUser("pa3", "i10"), PRO_USER_ACTIVATED);
        // Only the admin of i10 and the new user receive mail, not the admin of i11. The first
        // message body is expected to be pa3.
        assertEquals("pa3", mailedTo("PRO_USER_ACTIVATED", "pa1", "pa3"));
    }

    @Test
    public void statusMails() throws Exception {
        ProUser callCenter = new ProUser();
        callCenter.setUsername("cc1");
        callCenter.setEmail("cc1@example.org");
        callCenter.setCallCenter(true);
        // A call center user is created without an institution and is the one who receives the
        // call center status mail.
        proUserService.createProUser(callCenter, null);
        ProUser user = createUser("su1", "i12");
        proUserService.sendCallCenterStatusEmail("i12", user, PRO_USER_ACTIVATED);
        assertEquals("su1", mailedTo("PRO_USER_ACTIVATED", "cc1"));
        proUserService.sendProUserStatusEmail("i12", user, PRO_USER_ACTIVATED);
        assertEquals("su1", mailedTo("PRO_USER_ACTIVATED", "su1"));
    }

    @Test
    public void institutionMails() throws Exception {
        createUser("iu1", "i13");
        createUser("iu2", "i13");
        proUserService.sendMailToAllUsersOfInstitution("i13", "Maintenance", "Tonight");
        assertEquals("Tonight", mailedTo("Maintenance", "iu1", "iu2"));
        proUserService.sendMailToNationalOrderProcessing("i13", "Orders", "Closed");
        assertEquals("Closed", mailedTo("Orders", "iu1", "iu2"));
    }

    @Test
    public void passwordMails() throws Exception {
        // The reset mail body is the new password, which the next line uses to authenticate.
        proUserService.resetProUserPassword(createUser("pw1", "i14"), new ProUserInstitutionData());
        String reset = mailedTo("New password", "pw1");
        proUserService.findActiveProUsers(token("pw1", reset));
        proUserService.requestChangePassword("pw1");
        proUserService.findActiveProUsers(token("pw1", mailedTo("New password", "pw1")));
        // A second password request makes the first mailed password stop working.
        assertThrows(AuthenticationException.class, () -> proUserService.findActiveProUsers(token("pw1", reset)));
    }

    @Test
    public void tokens() throws Exception {
        // Sets the secret that the claims helper verifies against.
        System.setProperty("security.jwtSecret", SECRET);
        SignedJWT jwt = SignedJWT.parse(tokenService.createJwtWithCustomHeaders(7L, "ann",
                singletonMap("role", "admin"), singleton(SupportedJwsHeader.TYP)));
        // A different key must fail verification.
        assertFalse(jwt.verify(new MACVerifier("another secret of thirty-two bytes")));
        assertEquals("JWT", jwt.getHeader().getType().getType());
        // The TreeMap in claims sorts the names, so the custom role claim appears after accountId
        // and loginName.
        assertEquals("{accountId=7, loginName=ann, role=admin}", claims(jwt));
        jwt = SignedJWT.parse(tokenService.createAuthToken(7L, SsoTokenType.ACCOUNT_PORTAL, "t1", null));
        // The issue time varies between runs, so the regex strips it before comparing.
        assertEquals("{jti=t1, loginName=7, tokenType=ACCOUNT_PORTAL}", claims(jwt).replaceFirst("iat=\\d+, ", ""));
        // With every input null, the token is expected to have no claims at all.
        assertEquals("{}", claims(SignedJWT.parse(tokenService.createJwtWithCustomHeaders(null, null, null, null))));
    }

    @Test
    public void proUserTwoFactor() throws Exception {
        String ivy = createUser("ivy", "i30").getId();
        login("ivy");
        TwoFactorAuthSetting setting = proUserService.initializeSecondFactorSetting(new TwoFactorAuthSetting());
        // A code one higher than the current one is expected to be rejected, and the current one
        // accepted.
        assertFalse(verify(setting, code(setting) + 1).isVerified());
        assertTrue(verify(setting, code(setting)).isVerified());
        // Activation also checks the token's password against the setting's owner.
        assertThrows(AuthenticationException.class,
                () -> proUserService.activateSecondFactorSetting(setting.getId(), token("ivy", "x")));
        proUserService.activateSecondFactorSetting(setting.getId(), token("ivy", "pw"));
        assertEquals(setting.getId(), proUserService.findActiveSecondFactorSetting().getId());
        assertEquals(singletonMap(ivy, true), proUserService.findTwoFactorStatus(singleton(ivy)));
        proUserService.deactivateSecondFactorSetting(setting.getId());
        assertFalse(proUserService.hasActiveTwoFactorAuthSetting());
        // Resetting removes all of ivy's settings.
        proUserService.resetSecondFactorSetting(null);
        assertTrue(twoFactorAuthService.findSettings().isEmpty());
    }

    @Test
    public void settingsHousekeeping() throws Exception {
        // Clears unverified settings left by earlier tests, so the counts below cover only this
        // test's settings.
        twoFactorAuthService.cleanUnverifiedSettings(DateTime.now());
        TwoFactorAuthSetting active = patientSetting();
        twoFactorAuthService.activateSecondFactorSetting(active.getId(), null, "" + code(active));
        // The setting is active now, so deletion leaves it in place.
        twoFactorAuthService.deleteSecondFactorSetting(active.getId());
        // The cutoff lies a minute before the new setting was created, so nothing is removed. The
        // next call, with now, removes that one unverified setting, while the verified active one
        // stays.
        assertEquals(0, twoFactorAuthService.cleanUnverifiedSettings(patientSetting().getCreated().minusMinutes(1)));
        assertEquals(1, twoFactorAuthService.cleanUnverifiedSettings(DateTime.now()));
        patientSetting();
        // Removes the unverified TOTP setting just created, leaving only the active one.
        twoFactorAuthService.abortSecondFactor(TwoFactorAuthType.TOTP, "patient");
        assertEquals(1, twoFactorAuthService.findSettingsByCgmId("patient").size());
        twoFactorAuthService.removeAllSecondFactorSettings("patient");
        assertTrue(twoFactorAuthService.findSettingsByCgmId("patient").isEmpty());
    }

    @Test
    public void cookies() throws Exception {
        // With zero days, every cookie stamped up to now is removed, clearing those from earlier
        // tests.
        System.setProperty("security.cookieDays", "0");
        cookieService.cleanUnusedCookies();
        createUser("jon", "i31");
        login("jon");
        TwoFactorAuthSetting setting = proUserService.initializeSecondFactorSetting(new TwoFactorAuthSetting());
        verify(setting, code(setting));
        // Removes jon's cookie, so there is nothing left to clean.
        cookieService.getCookie();
        assertEquals(0, cookieService.cleanUnusedCookies());
        verify(setting, code(setting));
        System.clearProperty("security.cookieDays");
        // With the default of 30 days, the fresh cookie is kept.
        assertEquals(0, cookieService.cleanUnusedCookies());
        System.setProperty("security.cookieDays", "0");
        // Back at zero days the cutoff is now, so the cookie from the second verification goes.
        assertEquals(1, cookieService.cleanUnusedCookies());
    }

    @Test
    public void workflowInstances() {
        WorkflowInstance kim = workflowService.createInstance("signup", "kim", "pw", null, "p1", null);
        // Only the password given at creation matches.
        assertFalse(workflowService.checkLoginWorkflow("kim", "x"));
        assertTrue(workflowService.checkLoginWorkflow("kim", "pw"));
        assertEquals(kim.getId(), workflowService.getWorkflowTokenByMailToken(kim.getMailToken()));
        workflowService.setParticipantIdOfInstance(kim.getId(), "part");
        assertEquals("part", workflowService.getInstance(kim.getId()).getParticipantId());
        // The boolean flag is passed on as text.
        assertEquals("true", workflowService.getInvitationProperties(kim.getId(), null, true, null).get("NEW_DEVICE"));
        workflowService.abortWorkflow(kim.getId(), "gone");
        // An aborted workflow no longer matches a login.
        assertFalse(workflowService.checkLoginWorkflow("kim", "pw"));
        // Removes every instance created for pro user p1.
        workflowService.deletePatTempDataByToken("p1");
        assertFalse(workflowService.workflowInstanceExists(kim.getId()));
    }

    @Test
    public void workflowSteps() {
        String id = workflowService.createInstance("signup", "max", "pw", null, null, null).getId();
        workflowService.startStep(id, StepType.LOGIN);
        workflowService.finishStep(id, StepType.LOGIN);
        // Pauses SECOND_FACTOR and marks the whole instance PAUSED.
        workflowService.pauseWorkflow(id, "SECOND_FACTOR");
        workflowService.updateStep(id, "SECOND_FACTOR", FINISHED);
        // A null step name targets the first unfinished step, which the assertions expect at index
        // 2 once LOGIN and SECOND_FACTOR are finished.
        WorkflowInstance instance = workflowService.updateStepWithValue(id, null, singletonMap("a", "b"), STARTED);
        assertEquals(PAUSED, instance.getStatus());
        assertEquals(STARTED, instance.getSteps().get(2).getStatus());
        assertEquals("b", instance.getSteps().get(2).getValues().get("a"));
        // Resetting reopens every step, the first one included.
        assertEquals(OPEN, workflowService.resetWorkflowToStep(id).get(0).getStatus());
    }

    @Test
    public void websocket() throws Exception {
        Map<String, String> given = new HashMap<>(singletonMap("LOGIN_NAME", "nia"));
        given.put("PASSWORD", "pw");
        String id = websocketService.initRemoteAccountPortalWorkflow(given).get("WORKFLOW_ID");
        websocketService.updateWorkflowProperties(id, singletonMap("STEP", "LOGIN"));
        // Only the stored property goes. The instance password remains, so resuming with pw still
        // works.
        websocketService.removeWorkflowProperties(id, singleton(WorkflowPropertiesKeys.PASSWORD));
        websocketService.sendMessage(id, "hi");
        // The message lands on the first step because no step is finished yet.
        assertEquals("hi", workflowService.getInstance(id).getSteps().get(0).getMessage());
        assertEquals("{LOGIN_NAME=nia, MESSAGE=hi, STEP=LOGIN, WORKFLOW_ID=" + id + "}",
                new TreeMap<>(websocketService.resumeWorkflowAfterBreak(id, "nia", "pw")).toString());
        // A wrong password yields a map whose only key is MESSAGE.
        assertEquals(singleton("MESSAGE"), websocketService.resumeWorkflowAfterBreak(id, "nia", "x").keySet());
        websocketService.removeSession(id);
        websocketService.resetWorkflowProperties(id);
        assertEquals(singletonMap("WORKFLOW_ID", id), websocketService.getWorkflowProperties(id));
        createUser("olga", "i20");
        login("olga");
        // The internal workflow takes its login name from the logged-in pro user.
        assertEquals("olga", workflowService.getInstance(websocketService.initInternalLoginWorkflow()).getLoginName());
    }

    private static String claims(SignedJWT jwt) throws Exception {
        // Fails the test unless the token was signed with SECRET.
        assertTrue(jwt.verify(new MACVerifier(SECRET)));
        // Sorting the claims gives a stable string to compare.
        return new TreeMap<>(jwt.getJWTClaimsSet().toJSONObject()).toString();
    }

    private static int code(TwoFactorAuthSetting setting) {
        // Computes the code for the current time step from the setting's own secret.
        return new GoogleAuthenticator().getTotpPassword(setting.getSecret());
    }

    private TwoFactorAuthSetting verify(TwoFactorAuthSetting setting, int code) {
        // Passes the setting's own owner, so only the code decides the result.
        return twoFactorAuthService.verifySecondFactorSetting(setting.getId(), setting.getCgmId(), "" + code);
    }

    private TwoFactorAuthSetting patientSetting() {
        TwoFactorAuthSetting setting = new TwoFactorAuthSetting();
        setting.setCgmId("patient");
        // The owner here is a plain id, not a pro user, so no login is needed.
        setting.setUserType(UserType.PATIENT);
        return twoFactorAuthService.initializeSecondFactorSetting(setting);
    }

    private static ProUserRole role(String institutionId) {
        ProUserRole role = new ProUserRole();
        role.setInstitutionId(institutionId);
        role.setPermissions(singleton("patient.read"));
        return role;
    }

    private static List<String> names(Collection<ProUser> users) {
        return users.stream().map(ProUser::getUsername).collect(toList());
    }

    private static String mailedTo(String subject, String... usernames) throws Exception {
        // Counts every message on the server, so mail to an unexpected recipient fails the check.
        assertEquals(usernames.length, MAIL.getReceivedMessages().length);
        for (String username : usernames) {
            assertEquals(subject, MAIL.getReceivedMessagesForDomain(username + "@example.org")[0].getSubject());
        }
        String text = GreenMailUtil.getBody(MAIL.getReceivedMessages()[0]).trim();
        // Purging lets the next call count from zero.
        MAIL.purgeEmailFromAllMailboxes();
        return text;
    }
}
