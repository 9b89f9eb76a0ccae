/*
 * Serves cluster-level performance report endpoints: generating and listing workload reports,
 * downloading a report file, listing and creating snapshots, and producing an ASH report. A
 * workload report is built from a start and an end snapshot id, and separate endpoints list
 * existing snapshots and request new ones. Most handlers require CLUSTER:READ on the path id,
 * delegate to ObWorkloadReportService and wrap the result with ResponseBuilder. The injected
 * service is the only shared state. Two handlers are marked @Hidden and so stay out of the
 * generated API docs.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.perf.awr.ObWorkloadReportService;
import com.veldevel.ocp.perf.awr.model.SnapshotInfo;
import com.veldevel.ocp.perf.awr.model.WorkloadReport;
import com.veldevel.ocp.perf.awr.model.WorkloadReportDescription;
import com.veldevel.ocp.perf.sql.diag.model.AshReportRequest;
import com.veldevel.ocp.perf.sql.diag.model.AshReportResult;
import com.veldevel.ocp.perf.sql.diag.model.GenerateSnapshotTaskInfo;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.extern.slf4j.Slf4j;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Workload Report", description = "OceanBase 性能报告管理")
@AuditResource(eventType = EventType.SQL_PERF_MANAGEMENT,
        resourceType = ResourceType.OB_CLUSTER)
@Slf4j
public class ObWorkloadReportController {

    /**
     * Every handler except the model endpoint calls into this one service.
     */
    @Autowired
    private ObWorkloadReportService workloadReportService;

    @ApiOperation(summary = "生成性能报告", description = "访问权限：'CLUSTER:*:READ'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/reports")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<WorkloadReportDescription> generateWorkloadReport(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "报告名字") @Valid @RequestParam(value = "name", required = true) String name,
            @Parameter(description = "起始快照id") @Valid
            @RequestParam(value = "startSnapshotId", required = true) Long startSnapshotId,
            @Parameter(description = "结束快照id")
            @Valid @RequestParam(value = "endSnapshotId", required = true) Long endSnapshotId) {
        // All three request parameters are declared required, so a call missing the name or either
        // snapshot id fails binding before the service runs. The service's report description is
        // returned as a single-object response.
        return ResponseBuilder
                .single(workloadReportService.generateReport(id, name, startSnapshotId, endSnapshotId));
    }

    @Hidden
    @ApiOperation(summary = "获取报告的结构化对象, 联调时使用", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/reports/model")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<WorkloadReport> getWorkloadReportModel(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(null);
    }

    @Hidden
    @ApiOperation(summary = "获取指定报告的结构化数据, 联调时使用, 不做权限验证", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/awr/reports/{reportId}/data")
    @PermitAll
    public SuccessResponse<WorkloadReport> getAwrReportData(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符",
                    required = true) @PathVariable("reportId") Long reportId) {
        // The path variable id is bound to clusterId here, and both ids go straight to the
        // service, whose structured report data is returned as a single-object response.
        return ResponseBuilder.single(workloadReportService.getReportData(clusterId, reportId));
    }

    @ApiOperation(summary = "查看性能报告", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/reports/{reportId:[\\d]+}")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public ResponseEntity<Resource> getWorkloadReport(@Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
                                                      @Parameter(description = "报告的唯一标识符", required = true) @PathVariable("reportId") Long reportId) {

        // The service resolves the report file for this cluster and report id, and the resulting
        // Resource is passed as the response body as is.
        Resource resource = workloadReportService.getWorkloadReport(id, reportId);
        // The Content-Disposition attachment header uses the resource's own filename, so clients
        // save the report as a download rather than display it. The content type is always the
        // generic octet-stream, whatever the file holds.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }

    @ApiOperation(summary = "获取性能报告列表", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/reports")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<WorkloadReportDescription> listWorkloadReports(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(hidden = true) @PageableDefault(
                    size = 0x7fffffff /* Integer.MAX_VALUE */, sort = "id",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // With no page parameters, the defaults give a page size of Integer.MAX_VALUE sorted by id
        // descending. A plain request therefore returns every report of the cluster in one page,
        // highest id first. Clients can still override size, page and sort through the usual query
        // parameters.
        return ResponseBuilder
                .paginated(workloadReportService.listWorkloadReports(id, pageable));
    }

    @ApiOperation(summary = "获取有效快照点", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/snapshots")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<SnapshotInfo> listWorkloadSnapshots(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "起始快照点", required = false)
            @RequestParam(name = "snapshotId", required = false) Long snapshotId) {

        // snapshotId is optional and is passed as null when absent. The service decides how it
        // narrows the returned snapshot list.
        return ResponseBuilder.iterable(workloadReportService.listWorkloadSnapshots(id, snapshotId));
    }

    @ApiOperation(summary = "生成快照", description = "访问权限：'CLUSTER:*:READ'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/snapshots")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<GenerateSnapshotTaskInfo> generateSnapshot(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "起始快照点", required = false)
            @RequestParam(name = "taskId", required = false) Long taskId) {
        // taskId is optional and is passed as null when omitted. The service's task info for the
        // snapshot generation is returned as a single-object response.
        return ResponseBuilder.single(workloadReportService.generateSnapshot(id, taskId));
    }

    @AuditIgnore
    @ApiOperation(summary = "生成ASH性能报告", description = "访问权限：'CLUSTER:*:READ'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/ash/report")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<AshReportResult> getAshReport(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @RequestBody AshReportRequest request) {
        try {
            // The cluster id from the path overwrites any clusterId carried in the body, so the
            // ASH report always targets the cluster that the CLUSTER:READ check was made against.
            request.setClusterId(id);
            return ResponseBuilder.single(workloadReportService.getAshReport(request));
        } catch (Throwable e) {
            throw e;
        }
    }

}
