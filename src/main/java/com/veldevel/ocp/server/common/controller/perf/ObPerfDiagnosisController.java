/*
 * Exposes one POST endpoint that runs a tenant-level performance diagnosis between two snapshot
 * ids. The handler copies the path and query values into a DiagnosisParam, hands it to
 * ObPerfService.diagnosis, and wraps the returned DiagnosisResult in a single-item success
 * response; the controller does no work of its own.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.perf.awr.ObPerfService;
import com.veldevel.ocp.perf.awr.model.DiagnosisParam;
import com.veldevel.ocp.perf.awr.model.DiagnosisResult;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Perf Diagnosis", description = "OceanBase 对外提供诊断服务")
@AuditResource(eventType = EventType.SQL_PERF_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class ObPerfDiagnosisController {

    /**
     * Injected service that does the diagnosis; the controller only forwards to it.
     */
    @Autowired
    private ObPerfService perfService;


    /**
     * Access is checked only against the cluster id with CLUSTER:READ, and the tenant id is used
     * only as data copied into the parameter object. startSnapshotId and endSnapshotId must be
     * present; taskId and the three limits may be omitted, in which case they reach the builder as
     * null.
     */
    @ApiOperation(summary = "租户级别诊断全入口，给OMA使用",
            operationId = "diagnose", description = "访问权限：'CLUSTER:*:READ'")
    @PostMapping(value = "/ob/clusters/{clusterId}/tenants/{tenantId}/perf/diagnosis")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public SuccessResponse<DiagnosisResult> diagnosis(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "起始快照id") @Valid @RequestParam(value = "startSnapshotId", required = true) Long startSnapshotId,
            @Parameter(description = "结束快照id") @Valid @RequestParam(value = "endSnapshotId", required = true) Long endSnapshotId,
            @Parameter(description = "任务ID") @Valid @RequestParam(value = "taskId", required = false) Long taskId,
            @Parameter(description = "前N个top sql") @Valid @RequestParam(value = "topSqlLimit", required = false) Long topSqlLimit,
            @Parameter(description = "前N个slow sql") @Valid @RequestParam(value = "slowSqlLimit", required = false) Long slowSqlLimit,
            @Parameter(description = "SQL文本的长度") @Valid @RequestParam(value = "sqlTextLength", required = false) Integer sqlTextLength) {
        // Every request value is passed through unchanged, with no defaults or range checks here,
        // so topSqlLimit=10 arrives in DiagnosisParam as 10 and a missing sqlTextLength stays
        // null.
        DiagnosisParam param = DiagnosisParam.builder().clusterId(clusterId).tenantId(tenantId)
                .endSnapshotId(endSnapshotId).startSnapshotId(startSnapshotId).taskId(taskId)
                .slowSqlLimit(slowSqlLimit).sqlTextLength(sqlTextLength).topSqlLimit(topSqlLimit).build();
        return ResponseBuilder.single(perfService.diagnosis(param));
    }
}
