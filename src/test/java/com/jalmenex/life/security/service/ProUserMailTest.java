package com.jalmenex.life.security.service;

import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.exceptions.AuthenticationException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import org.apache.openejb.api.LocalClient;
import org.junit.Test;

import static com.jalmenex.life.communication.dto.MessagingTemplateUseCase.PRO_USER_ACTIVATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Tests the mails of the pro user service, received by GreenMail.
 */
@LocalClient
public class ProUserMailTest extends ContainerTest {
    @Test
    public void practiceAdminMail() throws Exception {
        String institution = UUID.randomUUID().toString();
        createUser("pa1", institution, roleService.getDefaultAdminRole());
        createUser("pa2", institution, roleService.getDefaultAdminRole());
        ProUser affected = createUser("pa3", institution);
        createUser("pa4", UUID.randomUUID().toString(), roleService.getDefaultAdminRole());
        proUserService.sendMailToPracticeAdmin(institution, affected, PRO_USER_ACTIVATED);
        assertEquals("pa3", mailedTo("PRO_USER_ACTIVATED", "pa1", "pa2", "pa3"));
    }

    @Test
    public void statusMails() throws Exception {
        ProUser callCenter = new ProUser();
        callCenter.setUsername("cc1");
        callCenter.setEmail("cc1@example.org");
        callCenter.setCallCenter(true);
        proUserService.createProUser(callCenter, null);
        ProUser user = createUser("su1", "practice");
        proUserService.sendCallCenterStatusEmail("practice", user, PRO_USER_ACTIVATED);
        assertEquals("su1", mailedTo("PRO_USER_ACTIVATED", "cc1"));
        proUserService.sendProUserStatusEmail("practice", user, PRO_USER_ACTIVATED);
        assertEquals("su1", mailedTo("PRO_USER_ACTIVATED", "su1"));
    }

    @Test
    public void institutionMails() throws Exception {
        String institution = UUID.randomUUID().toString();
        createUser("iu1", institution);
        createUser("iu2", institution);
        proUserService.sendMailToAllUsersOfInstitution(institution, "Maintenance", "Tonight");
        assertEquals("Tonight", mailedTo("Maintenance", "iu1", "iu2"));
        proUserService.sendMailToNationalOrderProcessing(institution, "Orders", "Closed");
        assertEquals("Closed", mailedTo("Orders", "iu1", "iu2"));
    }

    @Test
    public void passwordMails() throws Exception {
        ProUser user = createUser("pw1", "practice");
        proUserService.resetProUserPassword(user, new ProUserInstitutionData());
        String reset = mailedTo("New password", "pw1");
        proUserService.findActiveProUsers(token("pw1", reset));
        assertThrows(AuthenticationException.class, () -> proUserService.findActiveProUsers(token("pw1", "secret")));
        proUserService.requestChangePassword("pw1");
        proUserService.findActiveProUsers(token("pw1", mailedTo("New password", "pw1")));
        assertThrows(AuthenticationException.class, () -> proUserService.findActiveProUsers(token("pw1", reset)));
    }

    /**
     * Checks that one mail with the subject reached exactly the given users, and returns its text.
     */
    private static String mailedTo(String subject, String... usernames) throws Exception {
        MimeMessage[] messages = MAIL.getReceivedMessages();
        Set<String> recipients = new HashSet<>();
        for (MimeMessage message : messages) {
            assertEquals(subject, message.getSubject());
            for (Address address : message.getAllRecipients()) {
                recipients.add(address.toString().replace("@example.org", ""));
            }
        }
        assertEquals(usernames.length, messages.length);
        assertEquals(new HashSet<>(Arrays.asList(usernames)), recipients);
        MAIL.purgeEmailFromAllMailboxes();
        return ((String) messages[0].getContent()).trim();
    }
}
