/*
 * Loads the roles whose names are in a collection, such as a user's role names.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleRepository extends JpaRepository<RoleEntity, Long> {

    /**
     * Names with no role row are skipped, so the result can be shorter than the input.
     */
    List<RoleEntity> findByNameIn(Collection<String> names);
}
