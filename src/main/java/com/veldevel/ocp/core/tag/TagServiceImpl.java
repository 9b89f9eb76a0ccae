package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.tag.TagEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceRepository;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResource;
import com.veldevel.ocp.core.tag.param.CreateTagRequest;
import com.veldevel.ocp.core.tag.param.QueryTagParams;
import com.veldevel.ocp.core.tag.param.TagResourcesRequest;
import com.veldevel.ocp.core.tag.param.UpdateTagRequest;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TagServiceImpl implements TagService {

    private final TagRepository tagRepository;
    private final TagResourceRepository tagResourceRepository;

    @Override
    public Tag findTag(Long id) {
        // getEntity throws for an unknown id, so the list always has one element.
        return withResources(List.of(getEntity(id))).get(0);
    }

    @Override
    public Page<Tag> findAll(QueryTagParams params, Pageable pageable) {
        // A null or empty keyword lists every tag; otherwise a tag matches when its key or its
        // value contains the keyword.
        Page<TagEntity> page = StringUtils.isEmpty(params.getKeyword())
                ? tagRepository.findAll(pageable)
                : tagRepository.findByKeyContainingOrValueContaining(params.getKeyword(), params.getKeyword(),
                        pageable);
        if (Boolean.TRUE.equals(params.getIncludeRefs())) {
            // The page is rebuilt from the mapped content but keeps the original total, so paging
            // stays right.
            return new PageImpl<>(withResources(page.getContent()), pageable, page.getTotalElements());
        }
        return page.map(TagServiceImpl::toModel);
    }

    @Override
    public List<Tag> listTagResources(List<Long> tagIds) {
        return withResources(tagRepository.findAllById(tagIds));
    }

    @Override
    @Transactional
    public Tag createTag(CreateTagRequest request) {
        // isNoneBlank is false when either is null, empty or whitespace.
        ExceptionUtils.illegalArgs(StringUtils.isNoneBlank(request.getKey(), request.getValue()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "tag key and value must not be blank");
        // No tag is excluded, so any existing tag with this key and value is a clash.
        checkUnique(request.getKey(), request.getValue(), null);
        TagEntity entity = new TagEntity();
        BeanUtils.copyProperties(request, entity);
        log.info("create tag, key={}, value={}", request.getKey(), request.getValue());
        return toModel(tagRepository.save(entity));
    }

    @Override
    @Transactional
    public List<Tag> batchCreateTags(List<CreateTagRequest> requests) {
        // Runs in one transaction, so the first request that fails rolls back the tags created
        // before it.
        return requests.stream().map(this::createTag).toList();
    }

    @Override
    @Transactional
    public Tag updateTag(Long id, UpdateTagRequest request) {
        TagEntity entity = getEntity(id);
        // Excludes the tag itself, so keeping its own key and value passes.
        checkUnique(request.getKey(), request.getValue(), id);
        // Copies every request property, so a field left null in the request becomes null on the
        // tag.
        BeanUtils.copyProperties(request, entity);
        return toModel(tagRepository.save(entity));
    }

    @Override
    @Transactional
    public void deleteTag(long id) {
        TagEntity entity = getEntity(id);
        // Bindings go before the tag so none outlive it.
        tagResourceRepository.deleteByTagId(id);
        tagRepository.delete(entity);
        log.info("deleted tag, id={}, key={}, value={}", id, entity.getKey(), entity.getValue());
    }

    @Override
    @Transactional
    public Tag tagResources(long id, List<TagResourcesRequest> requests) {
        TagEntity entity = getEntity(id);
        for (TagResourcesRequest request : requests) {
            // Checked per request, so an invalid request after valid ones rolls back those too.
            ExceptionUtils.illegalArgs(StringUtils.isNotBlank(request.getResourceType())
                    && CollectionUtils.isNotEmpty(request.getResourceIds()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "resourceType and resourceIds are required");
            // Only bindings among the requested ids; for UNBIND these are what gets deleted, and
            // ids not bound are ignored.
            List<TagResourceEntity> bound = tagResourceRepository.findByTagIdAndResourceTypeAndResourceIdIn(
                    id, request.getResourceType(), request.getResourceIds());
            if (request.getOperation() == TagResourcesRequest.Operation.UNBIND) {
                tagResourceRepository.deleteAll(bound);
                continue;
            }
            // Any operation but UNBIND, null included, binds. Ids already bound and repeats are
            // skipped: ids [1, 2, 2, 3] with 2 bound saves 1 and 3.
            Set<Long> boundIds = bound.stream().map(TagResourceEntity::getResourceId).collect(Collectors.toSet());
            request.getResourceIds().stream().distinct().filter(resourceId -> !boundIds.contains(resourceId))
                    .forEach(resourceId -> {
                        TagResourceEntity binding = new TagResourceEntity();
                        binding.setTagId(id);
                        binding.setResourceType(request.getResourceType());
                        binding.setResourceId(resourceId);
                        tagResourceRepository.save(binding);
                    });
        }
        return withResources(List.of(entity)).get(0);
    }

    @Override
    @Transactional
    public Tag tagResourceByKeyValue(TagResourcesRequest request) {
        // An absent tag is created through createTag, so a blank key or value fails here.
        Long id = tagRepository.findByKeyAndValue(request.getKey(), request.getValue()).map(TagEntity::getId)
                .orElseGet(() -> {
                    CreateTagRequest create = new CreateTagRequest();
                    create.setKey(request.getKey());
                    create.setValue(request.getValue());
                    return createTag(create).getId();
                });
        return tagResources(id, List.of(request));
    }

    private TagEntity getEntity(Long id) {
        return tagRepository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.TAG_NOT_FOUND, id));
    }

    private void checkUnique(String key, String value, Long excludedId) {
        tagRepository.findByKeyAndValue(key, value).filter(other -> !other.getId().equals(excludedId))
                .ifPresent(other -> {
                    throw ExceptionUtils.newException(ErrorCodes.TAG_ALREADY_EXISTS, key, value);
                });
    }

    /** Maps the entities to tags with their bound resources, reading all bindings in one query. */
    private List<Tag> withResources(List<TagEntity> entities) {
        // Returns early so no query runs with an empty id list.
        if (entities.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Long, List<TagResource>> resources = tagResourceRepository
                .findByTagIdIn(entities.stream().map(TagEntity::getId).toList()).stream()
                .collect(Collectors.groupingBy(TagResourceEntity::getTagId, Collectors.mapping(
                        binding -> new TagResource(binding.getResourceType(), binding.getResourceId()),
                        Collectors.toList())));
        return entities.stream().map(entity -> {
            Tag tag = toModel(entity);
            // A tag with no bindings gets an empty list.
            tag.setResources(resources.getOrDefault(entity.getId(), new ArrayList<>()));
            return tag;
        }).toList();
    }

    private static Tag toModel(TagEntity entity) {
        Tag tag = new Tag();
        BeanUtils.copyProperties(entity, tag);
        return tag;
    }
}
