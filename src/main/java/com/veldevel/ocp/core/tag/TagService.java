package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.param.CreateTagRequest;
import com.veldevel.ocp.core.tag.param.QueryTagParams;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.tag.param.TagResourcesRequest;
import com.veldevel.ocp.core.tag.param.UpdateTagRequest;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Tags (unique key and value pairs) and the resources bound to them, kept in the metadb. */
public interface TagService {

    /**
     * Returns the tag with its bound resources; an unknown id throws NotFoundException.
     */
    Tag findTag(Long id);

    /**
     * With includeRefs TRUE each tag on the page carries its bound resources; otherwise bindings
     * are not read.
     */
    Page<Tag> findAll(QueryTagParams params, Pageable pageable);

    /** The given tags, each with its bound resources; unknown ids are left out. */
    List<Tag> listTagResources(List<Long> tagIds);

    /**
     * Rejects a blank key or value, and a key and value pair another tag already has.
     */
    Tag createTag(CreateTagRequest request);

    /** Creates all the tags or none of them. */
    List<Tag> batchCreateTags(List<CreateTagRequest> requests);

    Tag updateTag(Long id, UpdateTagRequest request);

    /** Deletes the tag and its bindings. */
    void deleteTag(long id);

    /** Applies each bind or unbind request to the tag and returns it with its bound resources. */
    Tag tagResources(long id, List<TagResourcesRequest> requests);

    /** Applies each bind or unbind request to the one resource of the type, each through the service. */
    static void tagResource(TagService tags, String resourceType, Long id, List<ResourceTagRequest> requests) {
        // Each request is a separate tagResources call on this one resource, so requests apply in
        // order and a later UNBIND of a tag undoes an earlier BIND of it.
        for (ResourceTagRequest request : requests) {
            TagResourcesRequest tagRequest = new TagResourcesRequest();
            tagRequest.setResourceType(resourceType);
            tagRequest.setResourceIds(List.of(id));
            tagRequest.setOperation(request.getOperation());
            tags.tagResources(request.getTagId(), List.of(tagRequest));
        }
    }

    /** Binds the request's resources to the tag of its key and value, creating the tag when absent. */
    Tag tagResourceByKeyValue(TagResourcesRequest request);
}
