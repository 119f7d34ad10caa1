package com.jalmenex.life.security.service;

import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserRole;
import com.jalmenex.life.security.exceptions.AuthenticationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.apache.openejb.api.LocalClient;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static java.util.stream.Collectors.toList;

/**
 * Tests the pro users, their institutions, roles and permissions.
 */
@LocalClient
public class ProUserServiceBeanTest extends ContainerTest {
    @Test
    public void proUsers() throws Exception {
        String institution = UUID.randomUUID().toString();
        ProUser ann = createUser("ann", institution, roleService.getDefaultAdminRole());
        ProUser bob = createUser("bob", institution);
        assertEquals(bob.getId(), proUserService.findByUsername("bob").getId());
        assertEquals("bob", proUserService.getProUserById(bob.getId(), false).getUsername());
        assertFalse(proUserService.existsById(bob.getId()));
        assertFalse(proUserService.proUserNameExists("bob"));
        login("bob");
        assertFalse(proUserService.confirmProUser(bob.getId()));
        login("ann");
        assertEquals(ann.getId(), proUserService.getProUserById(null, null).getId());
        assertTrue(proUserService.confirmProUser(bob.getId()));
        assertTrue(proUserService.existsById(bob.getId()));
        assertTrue(proUserService.proUserNameExists("bob"));
        assertTrue(proUserService.proUserEmailExists("bob@example.org"));
        assertThrows(IllegalStateException.class, () -> proUserService.getCurrentProUserIdChecked());
        proUserService.confirmProUser(ann.getId());
        assertEquals(ann.getId(), proUserService.getCurrentProUserIdChecked());
    }

    @Test
    public void institutions() throws Exception {
        String institution = UUID.randomUUID().toString();
        ProUser carl = createUser("carl", institution);
        ProUser dan = createUser("dan", UUID.randomUUID().toString());
        ProUserInstitutionData entry = proUserService.findInstitutionsByUsername("carl").iterator().next();
        assertEquals(ProUserInstitutionStatus.UNCONFIRMED, entry.getStatus());
        assertNull(proUserService.findInstitutionDataByProUserInstitution(carl.getId(), institution,
                ProUserInstitutionStatus.ACTIVE));
        assertEquals(0, proUserService.findProUsersOfInstitution(institution, ProUserInstitutionStatus.ACTIVE,
                null).size());
        ProUserInstitutionData update = new ProUserInstitutionData();
        update.setId(entry.getId());
        update.setStatus(ProUserInstitutionStatus.ACTIVE);
        entry = proUserService.updateProUserInstitutionData(update);
        assertEquals(institution, entry.getInstitutionId());
        assertEquals(carl.getId(), entry.getProUserId());
        assertEquals(Collections.singletonList(carl.getId()), proUserService.findProUserIdsOfInstitution(institution));
        assertTrue(proUserService.areProUsersOfInstitution(Collections.singleton(carl.getId()), institution));
        assertFalse(proUserService.areProUsersOfInstitution(Arrays.asList(carl.getId(), dan.getId()), institution));
        AuthToken token = new AuthToken();
        token.setLoginName("carl");
        token.setPassword("secret");
        Collection<ProUser> active = proUserService.findActiveProUsers(token);
        assertTrue(active.stream().anyMatch(user -> user.getId().equals(carl.getId())));
        assertFalse(active.stream().anyMatch(user -> user.getId().equals(dan.getId())));
        token.setPassword("wrong");
        assertThrows(AuthenticationException.class, () -> proUserService.findActiveProUsers(token));
        proUserService.deleteProUserInstitutionData(entry.getId());
        assertTrue(proUserService.getInstitutionsByProUserId(carl.getId()).isEmpty());
    }

    @Test
    public void rolesAndPermissions() {
        String institution = UUID.randomUUID().toString();
        ProUserRole reader = new ProUserRole();
        reader.setInstitutionId(institution);
        reader.setPermissions(new HashSet<>(Arrays.asList("patient.read")));
        reader = roleService.createRole(reader);
        ProUserRole admin = roleService.getDefaultAdminRole();
        ProUser xia = createUser("xia", institution, reader);
        createUser("yan", institution, reader);
        createUser("zed", institution, reader);
        assertEquals(Collections.singleton("patient.read"),
                proUserService.findPermissionsByProUserInstitution(xia.getId(), institution));
        assertTrue(proUserService.findPermissionsByProUserInstitution(xia.getId(), "elsewhere").isEmpty());
        proUserService.addRoles(xia.getId(), Collections.singleton(admin));
        assertEquals(4, proUserService.findPermissionsByProUserInstitution(xia.getId(), institution).size());
        proUserService.removeRoles(xia.getId(), Collections.singleton(reader));
        assertFalse(proUserService.findPermissionsByProUserInstitution(xia.getId(), institution)
                .contains("patient.read"));
        proUserService.updateRoles(xia.getId(), Collections.singleton(reader));
        ListPage page = new ListPage();
        page.setAscending(false);
        page.setMax(2);
        Collection<ProUser> found = proUserService.findProUserByInstitutionPermission("patient.read", institution,
                page);
        assertEquals(Arrays.asList("zed", "yan"), found.stream().map(ProUser::getUsername).collect(toList()));
        roleService.deleteRole(reader);
        assertTrue(proUserService.findProUserByInstitutionPermission("patient.read", institution, null).isEmpty());
    }
}
