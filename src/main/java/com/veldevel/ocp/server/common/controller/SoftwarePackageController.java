/*
 * Serves the software-package REST API under /api/v2/software-packages: uploading a file,
 * registering a package from existing object storage, filtered listing, single and batch deletion,
 * filter metadata and lookup of a matching ocp-agent rpm. Each handler is gated by a PreAuthorize
 * permission expression, hands its inputs to the injected SoftwarePackageService and wraps the
 * result with ResponseBuilder. The controller keeps no state of its own beyond that service
 * reference, so handlers can be called in any order.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.storage.softwarepackage.param.CreatePackageRequest;
import com.veldevel.ocp.storage.softwarepackage.param.DeletePackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.QueryPackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.SoftwarePackageFilterMeta;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The class-level audit annotation carries the software-package event and resource types for the
 * handlers declared below.
 */
@Slf4j
@RestController
@RequestMapping("/api/v2/software-packages")
@Tag(name = "Package management Service", description = "软件包管理")
@AuditResource(eventType = EventType.SOFTWARE_PACKAGE_MANAGEMENT, resourceType = ResourceType.SOFTWARE_PACKAGE)
public class SoftwarePackageController {

    /**
     * This is the controller's only collaborator; every endpoint delegates its actual work to this
     * service.
     */
    @Autowired
    private SoftwarePackageService softwarePackageService;

    /**
     * Expects a multipart request with a part named "file". Because RequestPart is required by
     * default, Spring rejects a request that lacks that part before this method runs.
     */
    @Published(since = "3.1.2")
    @Operation(summary = "上传文件", operationId = "uploadPackage",
            description = "访问权限：'PACKAGE:*:UPDATE'")
    @PostMapping(consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    @PreAuthorize("hasPermit('PACKAGE:UPDATE')")
    public SuccessResponse<SoftwarePackageMeta> uploadPackage(
            @Parameter(description = "文件", schema = @Schema(type = "string",
                    format = "binary", description = "file"))
            @RequestPart("file") MultipartFile file) {
        // The whole uploaded file goes to the service, and the metadata it returns becomes the
        // single-item response body.
        SoftwarePackageMeta softwarePackageMeta = softwarePackageService.storePackage(file);
        return ResponseBuilder.single(softwarePackageMeta);
    }

    /**
     * Unlike the upload, this takes a JSON body that describes a package already present in object
     * storage, and no file is sent.
     */
    @Operation(summary = "从已有对象存储创建软件包", operationId = "createPackage",
            description = "访问权限：'PACKAGE:*:UPDATE'")
    @PostMapping
    @PreAuthorize("hasPermit('PACKAGE:UPDATE')")
    public SuccessResponse<SoftwarePackageMeta> createPackage(@RequestBody CreatePackageRequest request) {
        SoftwarePackageMeta softwarePackageMeta = softwarePackageService.createPackage(request);
        return ResponseBuilder.single(softwarePackageMeta);
    }

    /**
     * Every filter is optional, and an absent one reaches the builder as null. List filters bind
     * from repeated parameters, such as type=A&type=B, or from one comma-separated value. Because
     * the default page size is Integer.MAX_VALUE, a request without page or size returns all
     * matches in one page, ordered by id descending.
     */
    @Published(since = "3.1.2")
    @Operation(summary = "查询文件", operationId = "listPackages",
            description = "访问权限：'PACKAGE:*:READ'")
    @GetMapping
    @PreAuthorize("hasPermit('PACKAGE:READ')")
    public PaginatedResponse<SoftwarePackageMeta> listPackages(
            @Parameter(description = "检索packageName的关键字") @RequestParam(name = "keyword", required = false)
                    String keyword,
            @Parameter(description = "文件类型") @RequestParam(name = "type", required = false)
                    List<FileType> fileTypeList,
            @Parameter(description = "软件包版本") @RequestParam(name = "version", required = false)
                    List<String> versionList,
            @Parameter(description = "软件包支持的操作系统") @RequestParam(name = "operatingSystem", required = false)
                    List<String> operatingSystemList,
            @Parameter(description = "软件包支持的系统架构") @RequestParam(name = "architecture", required = false)
                    List<String> architectureList,
            @Parameter(description = "是否包含安装信息，默认是包含") @RequestParam(name = "withInstallationData", defaultValue = "true")
                    boolean withInstallationData,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
                    sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // Filters go into one query object, while paging and sorting travel separately as the
        // Pageable argument.
        QueryPackageParam param = QueryPackageParam.builder()
                .keyword(keyword)
                .fileTypeList(fileTypeList)
                .versionList(versionList)
                .operatingSystemList(operatingSystemList)
                .architectureList(architectureList)
                .withInstallationData(withInstallationData)
                .build();
        // The service returns a page, and paginated wraps it so the client sees the paging details
        // alongside the items.
        return ResponseBuilder.paginated(softwarePackageService.listPackages(param, pageable));
    }

    /**
     * The path pattern accepts digits only. DELETE /42 reaches this handler, but /abc and /-1 do
     * not match this mapping.
     */
    @Published(since = "3.1.2")
    @Operation(summary = "删除文件", operationId = "deletePackage",
            description = "访问权限：'PACKAGE:*:DELETE'")
    @DeleteMapping("/{id:[\\d]+}")
    @PreAuthorize("hasPermit('PACKAGE:DELETE')")
    public NoDataResponse deletePackage(@PathVariable long id) {
        // The result is always a body with no data, so the client learns of a failure only if the
        // service throws.
        softwarePackageService.deletePackageById(id);
        return ResponseBuilder.noData();
    }

    /**
     * Batch deletion uses POST with a body instead of DELETE, so the id set travels as JSON. Valid
     * runs bean validation on the parameter before the service is called.
     */
    @Operation(summary = "批量删除文件", operationId = "batchDeletePackages",
            description = "访问权限：'PACKAGE:*:DELETE'")
    @PostMapping("/batchDelete")
    @PreAuthorize("hasPermit('PACKAGE:DELETE')")
    public NoDataResponse batchDelete(@Valid @RequestBody DeletePackageParam deleteParam) {
        softwarePackageService.batchDeletePackages(deleteParam);
        return ResponseBuilder.noData();
    }

    /**
     * Takes no parameters; the service builds the whole filter metadata object, which is returned
     * as a single item.
     */
    @Operation(summary = "查询软件包过滤框候选元数据", operationId = "getFilterMetas",
            description = "访问权限：'PACKAGE:*:READ'")
    @GetMapping("/filterMetas")
    @PreAuthorize("hasPermit('PACKAGE:READ')")
    public SuccessResponse<SoftwarePackageFilterMeta> getFilterMetas() {
        return ResponseBuilder.single(softwarePackageService.getFilterMetas());
    }

    /**
     * The architecture parameter is required, and isLatestVersion defaults to false when omitted.
     * Which rpm counts as matching is decided entirely by the service from these two values.
     */
    @Operation(summary = "获取当前 OCP 版本匹配的 ocp-agent", operationId = "findMatchingOcpAgentRpm",
            description = "访问权限：'PACKAGE:*:READ'")
    @GetMapping("/findMatchingOcpAgentRpm")
    @PreAuthorize("hasPermit('PACKAGE:READ')")
    public SuccessResponse<SoftwarePackageMeta> getMatchingOcpAgent(
            @Parameter(description = "ocp-agent架构") @RequestParam(name = "architecture") String architecture,
            @Parameter(description = "是否使用编译版本最新的 ocp-agent")
            @RequestParam(value = "isLatestVersion", required = false, defaultValue = "false") boolean isLatestVersion
    ) {
        return ResponseBuilder.single(softwarePackageService.findMatchingOcpAgentRpm(architecture, isLatestVersion));
    }
}
