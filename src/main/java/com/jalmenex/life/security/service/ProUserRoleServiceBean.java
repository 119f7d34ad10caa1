/*
 * Keeps pro user roles in an insertion-ordered map under generated ids inside a singleton bean,
 * and seeds two default roles at start-up. Creation assigns the id, update replaces by id, and
 * deletion only flags the role, so lookups by id still find it while list queries drop it.
 * getDefaultRoles asks ProUserService for the caller's permissions and lists the defaults only
 * when pro_user.create is among them.
 */
package com.jalmenex.life.security.service;

import com.jalmenex.life.security.api.ProUserRoleService;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;

import static java.util.stream.Collectors.toList;

/**
 * Keeps the roles in memory, the default roles made at start.
 */
@Singleton
public class ProUserRoleServiceBean implements ProUserRoleService {
    /**
     * LinkedHashMap keeps creation order, so admin is found before allAccess and lists come out in
     * insertion order; the EJB singleton default write lock serializes calls on this map.
     */
    private final Map<String, ProUserRole> roles = new LinkedHashMap<>();

    @EJB
    private ProUserService proUserService;

    @Resource
    private SessionContext context;

    @PostConstruct
    void createDefaultRoles() {
        // Both defaults get the same three permissions, are marked default and carry no
        // institution, so findRolesForInstitution never returns them.
        for (String name : Arrays.asList("admin", "allAccess")) {
            ProUserRole role = new ProUserRole();
            role.setName(name);
            role.setDefaultRole(true);
            role.setPermissions(new HashSet<>(Arrays.asList("pro_user.create", "pro_user.read", "pro_user.activate")));
            createRole(role);
        }
    }

    @Override
    @Nonnull
    public ProUserRole createRole(@Nonnull ProUserRole role) {
        // Any id on the incoming role is overwritten, so creating the same object twice stores it
        // under two ids.
        role.setId(UUID.randomUUID().toString());
        roles.put(role.getId(), role);
        return role;
    }

    @Override
    @Nonnull
    public ProUserRole updateRole(@Nonnull ProUserRole role) {
        // put inserts when the id is unknown, so update can also add a role.
        roles.put(role.getId(), role);
        return role;
    }

    @Override
    public void deleteRole(@Nonnull ProUserRole role) {
        // Soft delete: the stored role stays reachable through findRoleById and
        // findDefaultRoleByName, now with deleted set.
        roles.get(role.getId()).setDeleted(true);
    }

    @Override
    @Nullable
    public Collection<ProUserRole> findRolesForInstitution(@Nonnull String institutionId) {
        List<ProUserRole> found = select(role -> institutionId.equals(role.getInstitutionId()));
        // No match yields null, not an empty list.
        return found.isEmpty() ? null : found;
    }

    @Override
    @Nonnull
    public ProUserRole getDefaultAdminRole() {
        return findDefaultRoleByName("admin");
    }

    @Override
    @Nonnull
    public Collection<ProUserRole> getDefaultRoles() {
        // Uses the caller's permissions at their own institution; an unknown caller, or one
        // without pro_user.create, gets an empty list.
        ProUser user = proUserService.findByUsername(context.getCallerPrincipal().getName());
        return user != null && proUserService.findPermissionsByProUserInstitution(user.getId(), user.getInstitutionId())
                .contains("pro_user.create") ? select(ProUserRole::isDefaultRole) : new ArrayList<>();
    }

    @Override
    @Nullable
    public ProUserRole findDefaultRoleByName(@Nonnull String name) {
        return roles.values().stream().filter(role -> role.isDefaultRole() && name.equals(role.getName())).findFirst()
                .orElse(null);
    }

    @Override
    @Nullable
    public ProUserRole findRoleById(@Nonnull String id) {
        return roles.get(id);
    }

    private List<ProUserRole> select(Predicate<ProUserRole> filter) {
        // Every list query goes through here, so deleted roles never appear in
        // findRolesForInstitution or getDefaultRoles.
        return roles.values().stream().filter(role -> filter.test(role) && !role.isDeleted()).collect(toList());
    }
}
