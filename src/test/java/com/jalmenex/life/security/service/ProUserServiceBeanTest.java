package com.jalmenex.life.security.service;

import com.jalmenex.life.catalogs.dto.Country;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserFilter;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserRole;
import com.jalmenex.life.security.exceptions.AuthenticationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.apache.openejb.api.LocalClient;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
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
        Collection<ProUser> active = proUserService.findActiveProUsers(token("carl", "secret"));
        assertTrue(active.stream().anyMatch(user -> user.getId().equals(carl.getId())));
        assertFalse(active.stream().anyMatch(user -> user.getId().equals(dan.getId())));
        assertThrows(AuthenticationException.class, () -> proUserService.findActiveProUsers(token("carl", "wrong")));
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

    @Test
    public void passwordAndProfile() throws Exception {
        ProUser fred = createUser("fred", "practice");
        createUser("gil", "practice");
        fred.setPassword("new");
        assertThrows(AuthenticationException.class, () -> proUserService.changePassword(token("fred", "x"), fred));
        assertThrows(AuthenticationException.class, () -> proUserService.changePassword(token("gil", "secret"), fred));
        proUserService.findActiveProUsers(token("fred", "secret"));
        proUserService.changePassword(token("fred", "secret"), fred);
        proUserService.findActiveProUsers(token("fred", "new"));
        assertThrows(AuthenticationException.class, () -> proUserService.findActiveProUsers(token("fred", "secret")));
        login("fred");
        fred.setEmail("fred@example.com");
        assertEquals("fred@example.com", proUserService.updateProUserProfile(fred).getEmail());
        ProUser gil = proUserService.findByUsername("gil");
        assertThrows(AuthenticationException.class, () -> proUserService.updateProUserProfile(gil));
    }

    @Test
    public void images() throws Exception {
        createUser("gina", "practice");
        login("gina");
        String first = proUserService.uploadImage(new byte[] {1, 2});
        Path file = Paths.get(System.getProperty("java.io.tmpdir"), first);
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(file));
        assertEquals("/images/" + first, proUserService.getImageURL(proUserService.findByUsername("gina")
                .getImageName()));
        String second = proUserService.uploadImage(new byte[] {3});
        assertFalse(Files.exists(file));
        proUserService.deleteImage();
        assertFalse(Files.exists(file.resolveSibling(second)));
        assertNull(proUserService.findByUsername("gina").getImageName());
        logout();
        assertThrows(AuthenticationException.class, () -> proUserService.uploadImage(new byte[] {4}));
    }

    @Test
    public void deletion() throws Exception {
        String institution = UUID.randomUUID().toString();
        createUser("hal", institution);
        createUser("ida", institution);
        ProUserFilter filter = new ProUserFilter();
        filter.setUsername("hal");
        assertEquals("hal", proUserService.deleteProUserByFilter(filter).getUsername());
        assertNull(proUserService.findByUsername("hal"));
        filter.setUsername(null);
        filter.setEmail("ida@example.org");
        assertEquals("ida", proUserService.deleteProUserByFilter(filter).getUsername());
        assertTrue(proUserService.findProUsersOfInstitution(institution, null, null).isEmpty());
        assertNull(proUserService.deleteProUserByFilter(filter));
        createUser("hank", institution);
        login("hank");
        proUserService.deleteProUser();
        assertNull(proUserService.findByUsername("hank"));
    }

    @Test
    public void locale() {
        Country country = new Country();
        country.setIsoCode("PL");
        assertEquals("pl", proUserService.getLocale(country));
        country.setIsoCode("JP");
        assertEquals("ja", proUserService.getLocale(country));
    }
}
