package com.jalmenex.life.security.service;

import com.jalmenex.life.security.dto.ProUserRole;

import java.util.Collections;
import java.util.UUID;

import org.apache.openejb.api.LocalClient;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests the roles of institutions and the default roles.
 */
@LocalClient
public class ProUserRoleServiceBeanTest extends ContainerTest {
    @Test
    public void rolesOfAnInstitution() {
        String institution = UUID.randomUUID().toString();
        assertNull(roleService.findRolesForInstitution(institution));
        ProUserRole role = new ProUserRole();
        role.setName("nurse");
        role.setInstitutionId(institution);
        role = roleService.createRole(role);
        role.setName("doctor");
        roleService.updateRole(role);
        assertEquals("doctor", roleService.findRolesForInstitution(institution).iterator().next().getName());
        roleService.deleteRole(role);
        assertTrue(roleService.findRoleById(role.getId()).isDeleted());
        assertNull(roleService.findRolesForInstitution(institution));
    }

    @Test
    public void defaultRoles() throws Exception {
        ProUserRole admin = roleService.getDefaultAdminRole();
        assertEquals("admin", admin.getName());
        assertTrue(roleService.findDefaultRoleByName("allAccess").getPermissions().contains("pro_user.create"));
        assertNull(roleService.findDefaultRoleByName("nurse"));
        String institution = UUID.randomUUID().toString();
        createUser("dora", institution, admin);
        createUser("eve", institution);
        login("dora");
        assertEquals(2, roleService.getDefaultRoles().size());
        login("eve");
        assertEquals(Collections.emptyList(), roleService.getDefaultRoles());
    }
}
