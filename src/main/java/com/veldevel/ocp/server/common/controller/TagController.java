/*
 * Exposes tag management over HTTP under /api/v2. Each handler turns one request into one
 * TagService call and wraps the result with ResponseBuilder as a single, iterable, paginated or
 * empty response. Read endpoints carry @PermitAll, while every create, update, delete and binding
 * endpoint carries @Admin. The controller holds no state beyond the injected service, so no call
 * order is required between handlers.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.openapi.Dedicated;
import com.veldevel.ocp.core.openapi.DedicatedTo;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.param.CreateTagRequest;
import com.veldevel.ocp.core.tag.param.QueryTagParams;
import com.veldevel.ocp.core.tag.param.TagResourcesRequest;
import com.veldevel.ocp.core.tag.param.UpdateTagRequest;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level audit annotation sets the tag-management event type and the tag resource type
 * once for every handler in this controller.
 */
@RestController
@RequestMapping(value = "/api/v2")
@Tag(name = "Tag Management", description = "标签管理")
@AuditResource(eventType = EventType.TAG_MANAGEMENT, resourceType = ResourceType.TAG)
public class TagController {

    @Autowired
    private TagService tagService;

    /**
     * The digit-only pattern on {id} keeps literal paths such as /tags/listResources from being
     * taken as an id, so a non-numeric segment never reaches this method.
     */
    @PermitAll
    @ApiOperation(summary = "获取指定标签", operationId = "getTag")
    @GetMapping(value = "/tags/{id:[\\d]+}")
    public SuccessResponse<com.veldevel.ocp.core.tag.model.Tag> getTag(@PathVariable Long id) {
        return ResponseBuilder.single(tagService.findTag(id));
    }

    /**
     * An absent keyword arrives as null, and an absent includeRefs becomes true through its
     * defaultValue. Without paging parameters, the default asks for Integer.MAX_VALUE rows sorted
     * by key, then value, both descending, so a plain GET /tags requests every tag in one page.
     */
    @PermitAll
    @ApiOperation(summary = "获取标签列表", operationId = "listTags")
    @GetMapping(value = "/tags")
    public PaginatedResponse<com.veldevel.ocp.core.tag.model.Tag> listTags(
            @RequestParam(name = "keyword", required = false) String keyword,
            @RequestParam(name = "includeRefs", required = false, defaultValue = "true") Boolean includeRefs,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = {"key",
                    "value"}, direction = Sort.Direction.DESC) Pageable pageable) {
        QueryTagParams params = QueryTagParams.builder().keyword(keyword).includeRefs(includeRefs).build();
        return ResponseBuilder.paginated(tagService.findAll(params, pageable));
    }

    /**
     * tagId is required. Spring binds repeated or comma-separated values, so both ?tagId=3&tagId=7
     * and ?tagId=3,7 yield [3, 7], and a missing tagId fails binding before the service runs.
     */
    @PermitAll
    @ApiOperation(summary = "获取标签绑定对象列表", operationId = "listResources")
    @GetMapping(value = "/tags/listResources")
    public IterableResponse<com.veldevel.ocp.core.tag.model.Tag> listTagResources(
            @Parameter(description = "标签 id 集合") @RequestParam(name = "tagId") List<Long> tagIds) {
        return ResponseBuilder.iterable(tagService.listTagResources(tagIds));
    }

    @Admin
    @ApiOperation(summary = "创建标签", operationId = "createTag")
    @PostMapping(value = "/tags")
    public SuccessResponse<com.veldevel.ocp.core.tag.model.Tag> createTag(
            @Valid @RequestBody CreateTagRequest tagRequest) {
        return ResponseBuilder.single(tagService.createTag(tagRequest));
    }

    /**
     * The whole list goes to the service in one call, and the created tags come back together as
     * one iterable response.
     */
    @Admin
    @ApiOperation(summary = "批量创建标签", operationId = "batchCreateTag")
    @PostMapping(value = "/tags/batchCreate")
    public IterableResponse<com.veldevel.ocp.core.tag.model.Tag> batchCreateTags(
            @RequestBody List<CreateTagRequest> tagRequest) {
        return ResponseBuilder.iterable(tagService.batchCreateTags(tagRequest));
    }

    /**
     * The response carries the tag as returned by the service after the update; it does not echo
     * the request body.
     */
    @Admin
    @ApiOperation(summary = "修改指定标签信息", operationId = "updateTag")
    @PutMapping(value = "/tags/{id:[\\d]+}")
    public SuccessResponse<com.veldevel.ocp.core.tag.model.Tag> updateTag(@PathVariable Long id,
            @Valid @RequestBody UpdateTagRequest request) {
        com.veldevel.ocp.core.tag.model.Tag tag = tagService.updateTag(id, request);
        return ResponseBuilder.single(tag);
    }

    /**
     * The primitive long makes the id mandatory. The digit pattern guarantees a number, but a
     * digit string beyond the long range fails conversion before this method runs, and a
     * successful call returns no body.
     */
    @Admin
    @ApiOperation(summary = "删除指定标签", operationId = "deleteTag")
    @DeleteMapping(value = "/tags/{id:[\\d]+}")
    public NoDataResponse deleteTag(@PathVariable long id) {
        tagService.deleteTag(id);
        return ResponseBuilder.noData();
    }

    @Admin
    @ApiOperation(summary = "为标签批量绑定/解绑资源", operationId = "tagResources")
    @PostMapping(value = "/tags/{id:[\\d]+}/tagResource")
    public SuccessResponse<com.veldevel.ocp.core.tag.model.Tag> tagResources(@PathVariable long id,
            @RequestBody List<TagResourcesRequest> requests) {
        com.veldevel.ocp.core.tag.model.Tag tag = tagService.tagResources(id, requests);
        return ResponseBuilder.single(tag);
    }

    /**
     * No id appears in the path, so the request body alone must identify the tag; the tag the
     * service resolves is returned.
     */
    @Admin
    @Dedicated(to = DedicatedTo.OBCLOUD)
    @ApiOperation(summary = "根据Key、Value创建标签（如果不存在）并绑定资源。目前仅面向多云使用", operationId = "createAndTag")
    @PostMapping(value = "/tags/createAndTag")
    public SuccessResponse<com.veldevel.ocp.core.tag.model.Tag> tagResourceByKeyValue(
            @RequestBody TagResourcesRequest request) {
        com.veldevel.ocp.core.tag.model.Tag tag = tagService.tagResourceByKeyValue(request);
        return ResponseBuilder.single(tag);
    }
}
