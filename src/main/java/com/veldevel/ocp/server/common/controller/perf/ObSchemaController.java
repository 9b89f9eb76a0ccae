/*
 * Serves read-only schema diagnostics for one cluster through four GET endpoints that share the
 * /api/v2/ob/clusters/{clusterId} prefix. Two of them ask SqlTuningService for index and schema
 * advice and return an iterable response. The other two build a QueryTableSchemaParam from path
 * and query values and ask ObTableSchemaService for table schema or table statistics, each
 * returned as a single-item response. The controller keeps no state beyond the two injected
 * services, and every handler forwards directly to one service call.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.database.model.ObTableSchema;
import com.veldevel.ocp.obops.database.model.ObTableStatisticsInfo;
import com.veldevel.ocp.perf.sql.diag.ObTableSchemaService;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.diag.model.SchemaAdvice;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableSchemaParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Validated
@RequestMapping("/api/v2/ob/clusters/{clusterId}")
@Tag(name = "OceanBase Schema diagnose", description = "OceanBase Schema diagnose")
@AuditIgnore
public class ObSchemaController {

    /**
     * Supplies the advice lists for the two endpoints that take tenantId as an optional query
     * parameter.
     */
    @Autowired
    private SqlTuningService sqlTuningService;

    /**
     * Supplies the table schema and statistics lookups for the two endpoints with a tenant id in
     * the path.
     */
    @Autowired
    private ObTableSchemaService obTableSchemaService;

    /**
     * Still reachable although deprecated. tenantId is optional here, so a request without it runs
     * the TENANT:READ check with a null id and calls getRedundantIndex(clusterId, null), which the
     * operation summary describes as the cluster-wide case.
     */
    @Deprecated
    @ApiOperation(summary = "查询租户或者集群维度的冗余索引", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/indexes/redundant")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SchemaAdvice> getRedundantIndexes(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "集群唯一标识符") @RequestParam(value = "tenantId",
                    required = false) Long tenantId) {
        return ResponseBuilder.iterable(sqlTuningService.getRedundantIndex(clusterId, tenantId));
    }

    /**
     * Handles parameters the same way as the redundant-index endpoint: an omitted tenantId reaches
     * both the permission expression and getSchemaAdvices as null.
     */
    @ApiOperation(summary = "查询租户或者集群维度的接口类优化", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/schema/advices")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SchemaAdvice> getSchemaAdvices(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "集群唯一标识符") @RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ResponseBuilder.iterable(sqlTuningService.getSchemaAdvices(clusterId, tenantId));
    }

    /**
     * The [\\d]+ pattern limits the tenant segment to digits, so a path such as
     * /tenants/abc/obTableSchema does not match this mapping. The tenant id is passed on as
     * obTenantId, clusterName may be omitted, and the resulting list is returned whole inside a
     * single response rather than as an iterable one.
     */
    @GetMapping(value = "/tenants/{tenantId:[\\d]+}/obTableSchema", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(summary = "查询数据库表的schema", description = "查询数据库表的schema")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<List<ObTableSchema>> getObTableSchema(
            @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "集群名称") @RequestParam(value = "clusterName", required = false) String clusterName,
            @Parameter(description = "DB name") @RequestParam("databaseName") String databaseName,
            @Parameter(description = "tableName") @RequestParam("tableName") String tableName) {
        return ResponseBuilder.single(
                obTableSchemaService.getObTableSchemaList(QueryTableSchemaParam.builder().clusterId(clusterId)
                        .clusterName(clusterName).databaseName(databaseName).obTenantId(tenantId)
                        .tableName(tableName).build()));
    }

    /**
     * Builds the same query object as the schema endpoint, except that clusterName is required
     * here, so a request without it is rejected before the handler runs.
     */
    @GetMapping(value = "/tenants/{tenantId:[\\d]+}/obTableStatistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(summary = "查询数据库表的统计信息", description = "查询数据库表的统计信息")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<ObTableStatisticsInfo> getObTableStatistics(
            @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "集群名称") @RequestParam("clusterName") String clusterName,
            @Parameter(description = "DB name") @RequestParam("databaseName") String databaseName,
            @Parameter(description = "tableName") @RequestParam("tableName") String tableName) {
        return ResponseBuilder.single(obTableSchemaService.getObTableStatistics(QueryTableSchemaParam.builder()
                .clusterId(clusterId).clusterName(clusterName).databaseName(databaseName).obTenantId(tenantId)
                .tableName(tableName).build()));
    }
}
