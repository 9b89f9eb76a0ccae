/*
 * Serves structured ASH report data for joint debugging through two hidden routes under /api/v2,
 * gated by the AdminViewer annotation instead of a tenant or cluster permission expression. Each
 * call goes straight to ObAshDebugService and wraps the result in a single-item response, and the
 * AuditIgnore annotation on the class excludes these routes from auditing.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.AdminViewer;
import com.veldevel.ocp.perf.ash.ObAshDebugService;
import com.veldevel.ocp.perf.ash.model.AshReport;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v2")
@RestController
@AuditIgnore
public class ObAshDebugController {

    @Autowired
    private ObAshDebugService ashDebugService;

    /**
     * Hidden keeps this route out of the generated OpenAPI document, so callers must already know
     * the path.
     */
    @Hidden
    @ApiOperation(summary = "获取报告的结构化数据, 联调时使用", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/performance/ash/reports/data")
    @AdminViewer
    public SuccessResponse<AshReport> getAshReport(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        return ResponseBuilder.single(ashDebugService.getAshReport());
    }

    /**
     * Unlike the download route, reportId here has no digit pattern. Binding it to Long still
     * rejects a non-numeric segment with a type-mismatch error before the method runs.
     */
    @Hidden
    @ApiOperation(summary = "获取指定报告的结构化数据, 联调时使用, 不做权限验证", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/performance/ash/reports/{reportId}/data")
    @AdminViewer
    public SuccessResponse<AshReport> getAshReportData(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("reportId") Long reportId) {
        // The cluster, tenant and report ids from the path are all passed to the service to fetch
        // that one report's structured data.
        return ResponseBuilder.single(ashDebugService.getReportData(clusterId, tenantId, reportId));
    }
}
