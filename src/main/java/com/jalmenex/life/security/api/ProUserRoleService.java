package com.jalmenex.life.security.api;

import com.jalmenex.life.common.dto.NonXA;
import com.jalmenex.life.security.dto.ProUserRole;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

/**
 * Service interface to handle pro user roles.
 */
@Remote
public interface ProUserRoleService {
    /**
     * Stores a role in the persistence context.
     * 
     * @param role
     *            the role to store
     * @return the persisted role
     */
    @NonXA
    @Nonnull
    ProUserRole createRole(@Nonnull ProUserRole role);

    /**
     * Updates a given role.
     * 
     * @param role
     *            the role to update
     * @return the updated role
     */
    @NonXA
    @Nonnull
    ProUserRole updateRole(@Nonnull ProUserRole role);

    /**
     * Marks a role as deleted.
     * 
     * @param role
     *            the role to delete
     */
    @NonXA
    void deleteRole(@Nonnull ProUserRole role);

    /**
     * Finds the roles of an institution.
     * 
     * @param institutionId
     *            the id of the institution of which to find the roles
     * @return the roles of the given institution, {@code null} if no roles
     */
    @NonXA
    @Nullable
    Collection<ProUserRole> findRolesForInstitution(@Nonnull String institutionId);

    /**
     * Retrieves the default admin role.
     * 
     * @return the default admin role
     */
    @NonXA
    @Nonnull
    ProUserRole getDefaultAdminRole();

    /**
     * Retrieves all default roles from the DB (isDefaultRole = true). This list is filtered for the current
     * user´s permissions ("pro_user.create").
     * 
     * @return all default roles
     */
    @NonXA
    @Nonnull
    Collection<ProUserRole> getDefaultRoles();

    /**
     * Find a default role by name.
     * 
     * @param name
     *            the name to search
     * @return the found role
     *         <P>
     *         <b>For internal use in account portal only</b>
     *         </P>
     */
    @NonXA
    @Nullable
    ProUserRole findDefaultRoleByName(@Nonnull String name);

    /**
     * Find a role by id, not filtering the roles by the current user's institution.
     * 
     * @param id
     *            the id to search
     * @return the found role
     *         <P>
     *         <b>For internal use in account portal only</b>
     *         </P>
     */
    @NonXA
    @Nullable
    ProUserRole findRoleById(@Nonnull String id);
}
