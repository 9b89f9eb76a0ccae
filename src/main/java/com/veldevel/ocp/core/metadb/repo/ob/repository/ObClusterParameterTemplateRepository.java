/*
 * Repository for parameter templates with a name-clash check and a paged search. In search the
 * version test is reversed: the argument must start with the stored obVersion, so a template
 * stored as "4.2" is returned for "4.2.1" but not for "4.3". The name matches as a substring, and
 * any null argument skips its condition.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.parameter.TemplateMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterParameterTemplateEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ObClusterParameterTemplateRepository extends JpaRepository<ObClusterParameterTemplateEntity, Long> {

    /**
     * True only when a template other than the one with this id has the name, so a template that
     * keeps its own name passes.
     */
    boolean existsByNameAndIdNot(String name, Long id);

    /** Those with the name part, for the version (their obVersion a prefix of it), of the mode; each if given. */
    @Query("SELECT t FROM ObClusterParameterTemplateEntity t WHERE (:nameLike IS NULL OR t.name LIKE "
            + "CONCAT('%', :nameLike, '%')) AND (:obVersion IS NULL OR :obVersion LIKE CONCAT(t.obVersion, '%')) "
            + "AND (:templateMode IS NULL OR t.templateMode = :templateMode)")
    Page<ObClusterParameterTemplateEntity> search(String nameLike, String obVersion, TemplateMode templateMode,
            Pageable pageable);
}
