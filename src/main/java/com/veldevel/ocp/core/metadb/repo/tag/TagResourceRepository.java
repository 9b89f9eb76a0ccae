/*
 * Spring Data derives each query from its method name: links by tag ids, by a resource type with
 * resource ids or tag ids, or by one tag with resources, and a delete of every link of a tag.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagResourceRepository extends JpaRepository<TagResourceEntity, Long> {

    List<TagResourceEntity> findByTagIdIn(Collection<Long> tagIds);

    List<TagResourceEntity> findByTagIdAndResourceTypeAndResourceIdIn(Long tagId, String resourceType,
            Collection<Long> resourceIds);

    void deleteByTagId(Long tagId);

    List<TagResourceEntity> findByResourceTypeAndResourceIdIn(String resourceType, Collection<Long> resourceIds);

    List<TagResourceEntity> findByResourceTypeAndTagIdIn(String resourceType, Collection<Long> tagIds);
}
