package com.veldevel.ocp.core.metadb.repo.tag;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Pass the same keyword twice to the Containing query to match it in either column.
 */
public interface TagRepository extends JpaRepository<TagEntity, Long> {

    /**
     * Empty when no tag has this exact pair.
     */
    Optional<TagEntity> findByKeyAndValue(String key, String value);

    /** Tags whose key or value contains the keyword (LIKE wildcards in the keyword are escaped). */
    Page<TagEntity> findByKeyContainingOrValueContaining(String keyKeyword, String valueKeyword, Pageable pageable);
}
