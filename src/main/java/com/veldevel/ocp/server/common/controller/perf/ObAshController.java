/*
 * Exposes HTTP routes that generate, download and list ASH performance reports for an OceanBase
 * tenant, each handing straight off to ObAshService. There are two sets of routes. The
 * tenant-scoped paths check TENANT:READ on the tenant id. The cluster-scoped V2 paths check
 * CLUSTER:READ and pass null as the tenant for download and listing. Generation packs the request
 * values into a GenerateAshReportParam, download wraps the returned Resource as a file attachment,
 * and listing pages the results with the newest id first by default.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.perf.ash.ObAshService;
import com.veldevel.ocp.perf.ash.model.AshReportDescription;
import com.veldevel.ocp.perf.ash.param.GenerateAshReportParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * All routes sit under /api/v2, and the id path segment matches digits only, so a non-numeric
 * cluster id finds no route in this class.
 */
@RequestMapping("/api/v2")
@RestController
@AuditResource(eventType = EventType.SQL_PERF_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObAshController {

    @Autowired
    private ObAshService ashService;

    /**
     * The SpEL expression #tenantId in PreAuthorize refers to the method parameter tenantId, so
     * the permission check uses the path value before the body runs. The start and end times are
     * handed on unchanged, so any rule about the range belongs to the service.
     */
    @ApiOperation(summary = "生成ASH性能报告", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ")
    @PostMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/performance/ash/reports")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<AshReportDescription> generateAshReport(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "报告名字", required = true) @Valid @RequestParam("name") String name,
            @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime) {
        // The builder copies all five request values, and the resulting param is the only argument
        // generateReport receives.
        GenerateAshReportParam param = GenerateAshReportParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .name(name)
                .startTime(startTime)
                .endTime(endTime)
                .build();
        return ResponseBuilder.single(ashService.generateReport(param));
    }

    /**
     * Because reportId matches digits only, a path such as .../ash/reports/data cannot match this
     * route and is left to the debug controller's data endpoint.
     */
    @ApiOperation(summary = "查看ASH性能报告", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/performance/ash/reports/{reportId:[\\d]+}")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public ResponseEntity<Resource> getAshReport(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "报告的唯一标识符", required = true) @PathVariable("reportId") Long reportId) {
        // The report must be the tenant's, as the permission check is on the tenant.
        Resource resource = ashService.getReport(clusterId, tenantId, reportId);
        // An octet-stream type together with an attachment Content-Disposition asks the client to
        // save the body as a file. The name comes from the Resource: for example, a Resource named
        // a.html yields attachment; filename="a.html".
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }

    /**
     * With no page, size or sort parameters, PageableDefault gives page 0, size Integer.MAX_VALUE
     * and id descending, so every report the service returns fits on one page. For example, ids 3,
     * 9 and 5 come back as 9, 5, 3. Any size or sort the client sends replaces these defaults.
     */
    @ApiOperation(summary = "获取ASH性能报告列表", description = "访问权限：'CLUSTER:#clusterId:TENANT:#tenantId:READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/performance/ash/reports")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<AshReportDescription> listAshReports(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        return ResponseBuilder.paginated(ashService.listReports(clusterId, tenantId, pageable));
    }

    /**
     * This cluster-scoped variant takes tenantId as a query parameter instead of a path segment
     * and checks permission on the cluster rather than the tenant. The param is built the same way
     * as in the tenant route.
     */
    @ApiOperation(summary = "生成ASH性能报告", description = "访问权限：CLUSTER:#clusterId:READ")
    @PostMapping("/ob/clusters/{id:[\\d]+}/performance/ash/reports")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public SuccessResponse<AshReportDescription> generateAshReportV2(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "报告名字", required = true) @Valid @RequestParam("name") String name,
            @Parameter(description = "租户Id", required = true) @Valid @RequestParam("tenantId") Long tenantId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime) {
        GenerateAshReportParam param = GenerateAshReportParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .name(name)
                .startTime(startTime)
                .endTime(endTime)
                .build();
        return ResponseBuilder.single(ashService.generateReport(param));
    }

    @ApiOperation(summary = "查看ASH性能报告", description = "访问权限：CLUSTER:#clusterId:READ")
    @GetMapping("/ob/clusters/{id:[\\d]+}/performance/ash/reports/{reportId:[\\d]+}")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public ResponseEntity<Resource> getAshReportV2(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "报告的唯一标识符", required = true) @PathVariable("reportId") Long reportId) {
        // This route has no tenant segment, so null is passed as the tenant id. The cluster-level
        // PreAuthorize above is the only permission check declared here.
        Resource resource = ashService.getReport(clusterId, null, reportId);
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }

    @ApiOperation(summary = "获取ASH性能报告列表", description = "访问权限：'CLUSTER:#clusterId:READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/performance/ash/reports")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public PaginatedResponse<AshReportDescription> listAshReportsV2(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // This passes the same null tenant as getAshReportV2 and uses the same single-page,
        // newest-first default paging as the tenant route.
        return ResponseBuilder.paginated(ashService.listReports(clusterId, null, pageable));
    }
}
