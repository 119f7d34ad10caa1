package com.jalmenex.life.security.service;

import com.jalmenex.life.security.dto.ProUser;

import org.apache.openejb.api.LocalClient;

/**
 * Starts the embedded container, creates and logs in a pro user and prints what a few services return.
 */
@LocalClient
public class Example extends ContainerTest {
    public static void main(String[] args) throws Exception {
        Example example = new Example();
        example.inject();
        example.run();
        System.exit(0);
    }

    private void run() throws Exception {
        ProUser ann = createUser("ann", "practice", roleService.getDefaultAdminRole());
        login("ann");
        System.out.println("ann confirmed: " + proUserService.confirmProUser(ann.getId()));
        System.out.println("current pro user id: " + proUserService.getCurrentProUserIdChecked());
        System.out.println("permissions: " + proUserService.findPermissionsByProUserInstitution(ann.getId(), "practice"));
        System.out.println("default roles: " + roleService.getDefaultRoles().size());
        System.out.println("users of the practice: " + proUserService.findProUserIdsOfInstitution("practice"));
    }
}
