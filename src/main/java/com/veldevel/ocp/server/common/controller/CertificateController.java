/*
 * Manages certificate groups over HTTP under /api/v2/certificates: it creates a group from
 * uploaded files, lists groups, downloads one as a zip and deletes one. Each handler checks a
 * CERTIFICATE permit through PreAuthorize before running, then hands off to the injected
 * CertificateService. The controller only assembles parameters and shapes responses. The
 * class-level AuditResource annotation tags these operations with the CERTIFICATE resource type
 * and the CERTIFICATE_MANAGEMENT event type.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.model.ob.CertificateGroup;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.certificate.CertificateService;
import com.veldevel.ocp.obops.common.param.CreateCertificateGroupParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "Certificate", description = "证书管理")
@AuditResource(resourceType = ResourceType.CERTIFICATE, eventType = EventType.CERTIFICATE_MANAGEMENT)
public class CertificateController {

    @Autowired
    private CertificateService certificateService;

    /**
     * Expects a multipart request with name and an optional description as form fields, plus parts
     * named files. Only name and description go into CreateCertificateGroupParam; the file list is
     * passed to the service separately, so any limits on count or content apply there. If name or
     * the files part is missing, Spring rejects the request before this runs.
     */
    @ApiOperation(summary = "创建证书组", description = "创建证书组, 访问权限：'CERTIFICATE:CREATE'")
    @PostMapping("/certificates")
    @PreAuthorize("hasPermit('CERTIFICATE:CREATE')")
    public SuccessResponse<CertificateGroup> createCertificateGroup(@Parameter(description = "服务组名") @RequestParam("name") String name,
        @Parameter(description = "服务组描述") @RequestParam(value = "description", required = false) String description,
        @Parameter(description = "上传证书") @RequestPart("files") List<MultipartFile> files) {
        CreateCertificateGroupParam param = CreateCertificateGroupParam.builder()
            .name(name)
            .description(description)
            .build();
        return ResponseBuilder.single(certificateService.createCertificateGroup(files, param));
    }

    /**
     * The id pattern accepts digits only, so a path like /certificates/abc/download matches no
     * handler here. The service result is sent as a generic binary body, and the
     * Content-Disposition header makes clients save it as ca.zip whatever the group is called.
     */
    @ApiOperation(summary = "下载CA证书", description = "下载CA证书，访问权限 CERTIFICATE:READ")
    @GetMapping("/certificates/{id:[\\d]+}/download")
    @PreAuthorize("hasPermit('CERTIFICATE:READ')")
    public ResponseEntity<Resource> downloadCertificate(@PathVariable("id") @Parameter(description = "证书组ID") Long certificateGroupId) {
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType("application/octet-stream"))
            .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"ca.zip\"")
            .body(certificateService.downloadCertificate(certificateGroupId));
    }

    /**
     * Without paging parameters, this returns all groups in a single page, newest createTime
     * first, because the default size is Integer.MAX_VALUE.
     */
    @ApiOperation(summary = "获取证书组列表", description = "获取证书列表, 访问权限 CERTIFICATE:READ")
    @GetMapping("/certificates")
    @PreAuthorize("hasPermit('CERTIFICATE:READ')")
    public PaginatedResponse<CertificateGroup> listCertificateGroups(
        @PageableDefault(sort = "createTime", size = Integer.MAX_VALUE, direction = Sort.Direction.DESC) @Parameter(hidden = true) Pageable pageable) {
        return ResponseBuilder.paginated(certificateService.listCertificateGroups(pageable));
    }

    @ApiOperation(summary = "删除证书组", description = "删除证书组，访问权限 CERTIFICATE:DELETE")
    @DeleteMapping("/certificates/{id:[\\d]+}")
    @PreAuthorize("hasPermit('CERTIFICATE:DELETE')")
    public NoDataResponse deleteCertificateGroup(@PathVariable("id") @Parameter(description = "证书组ID") Long certificateGroupId) {
        // The empty success response is built only after the service call returns; if the service
        // throws, the exception propagates and no response is built here.
        certificateService.deleteCertificateGroup(certificateGroupId);
        return ResponseBuilder.noData();
    }
}
