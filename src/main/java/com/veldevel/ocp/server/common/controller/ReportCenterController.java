/*
 * Offers HTTP endpoints under /api/v2 to create, list, delete and download reports, and to list
 * the fields that a report type offers. Each handler delegates to ReportCenterService. Most wrap
 * the result with ResponseBuilder, but download builds a ResponseEntity that carries the report as
 * a file attachment. Each handler is guarded by a hasPermit expression through @PreAuthorize,
 * using the CREATE, READ or DELETE permission, and the class-level @AuditResource labels the
 * handlers with the OB_CLUSTER_MANAGEMENT event type and the REPORT_CENTER resource type.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.report.center.ReportCenterService;
import com.veldevel.ocp.report.center.model.ReportCenterField;
import com.veldevel.ocp.report.center.model.ReportCenterSummary;
import com.veldevel.ocp.report.center.params.CreateReportParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping({"/api/v2"})
@Tag(name = "Report Center", description = "报告中心")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.REPORT_CENTER)
public class ReportCenterController {

    // The only collaborator, shared by all five handlers.
    @Autowired
    private ReportCenterService reportCenterService;

    // Accepts only a JSON body. @Valid checks CreateReportParam before the handler runs, so an
    // invalid body never reaches the service. The permission checked is REPORTCENTER:CREATE.
    @Published(since = "4.3.6")
    @ApiOperation(summary = "新建报告", description = "新建报告，访问权限：REPORTCENTER:MANAGE")
    @PostMapping(value = "/report", produces = MediaType.APPLICATION_JSON_VALUE, consumes =
            MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('REPORTCENTER:CREATE')")
    public SuccessResponse<ReportCenterSummary> createReport(
            @Parameter(description = "创建报告传参", required = true) @Valid @RequestBody CreateReportParam createReportParam) {
        // The full parameter object is serialized and logged before creation starts, so the
        // request shows up in the log even when creation then fails.
        log.info("Creating report, createReportParam: {}", JsonUtils.toJsonString(createReportParam));
        // The summary returned by the service for the new report is sent back as a single
        // response.
        return ResponseBuilder.single(reportCenterService.createReport(createReportParam));
    }

    // By default the list is sorted by createTime descending with a page size of
    // Integer.MAX_VALUE, so it returns every report, newest first. The name query parameter binds
    // to nameLike, and each entry in reportTypeList must be a ReportType constant name.
    @Published(since = "4.3.6")
    @ApiOperation(summary = "查询报告列表", description = "查询报告列表，访问权限：REPORTCENTER:MANAGE")
    @GetMapping(value = "/report", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('REPORTCENTER:READ')")
    public PaginatedResponse<ReportCenterSummary> queryReports(
            @Parameter(description = "报告名") @Valid @RequestParam(value = "name", required = false) String nameLike,
            @Parameter(description = "报告对象列表") @Valid @RequestParam(value = "reportTypeList",
                    required = false) List<ReportType> reportTypeList,
            @Parameter(hidden = true) @PageableDefault(sort = {"createTime"}, size = Integer.MAX_VALUE,
                    direction = Direction.DESC) Pageable pageable) {
        return ResponseBuilder.paginated(reportCenterService.queryReports(nameLike, reportTypeList, pageable));
    }

    // The id must be digits to match this route. On success the body carries no data.
    @Published(since = "4.3.6")
    @ApiOperation(summary = "删除报告", description = "删除报告，访问权限：REPORTCENTER:MANAGE")
    @DeleteMapping("/report/{id:[\\d]+}")
    @PreAuthorize("hasPermit('REPORTCENTER:DELETE')")
    public NoDataResponse deleteReport(@Parameter(description = "报告 id") @PathVariable Long id) {
        reportCenterService.deleteReport(id);
        return ResponseBuilder.noData();
    }

    // Returns the file itself rather than a JSON envelope.
    @Published(since = "4.3.6")
    @ApiOperation(summary = "下载报告", description = "下载报告，访问权限：REPORTCENTER:MANAGE")
    @GetMapping("/report/{id:[\\d]+}/download")
    @PreAuthorize("hasPermit('REPORTCENTER:READ')")
    public ResponseEntity<Resource> downloadReport(@Parameter(description = "报告 id") @PathVariable Long id) {
        Resource resource = reportCenterService.downloadReport(id);
        // The attachment name is the resource's file name with .xlsx appended, so a resource named
        // weekly is saved as weekly.xlsx, and a null file name would give null.xlsx. The
        // octet-stream type tells clients to save the body as a file rather than display it.
        return ResponseEntity.ok().contentType(MediaType.parseMediaType("application/octet-stream"))
                .header("Content-Disposition", "attachment; filename=\"" + resource.getFilename() + ".xlsx\"")
                .body(resource);
    }

    // reportType is required and must match a ReportType constant, otherwise binding fails before
    // the handler runs.
    @Published(since = "4.3.6")
    @ApiOperation(summary = "获取对象属性列表", description = "获取对象属性列表，访问权限：REPORTCENTER:MANAGE")
    @GetMapping(value = "/report/fields", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('REPORTCENTER:READ')")
    public IterableResponse<ReportCenterField> queryTargetFields(
            @Parameter(description = "报告对象") @Valid @RequestParam("reportType") ReportType reportType) {
        // The fields come back as a plain iterable response with no paging, unlike queryReports.
        return ResponseBuilder.iterable(reportCenterService.queryTargetFields(reportType));
    }

}
