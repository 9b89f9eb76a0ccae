/*
 * Lets a caller run SQL against a cluster's system tenant or against one tenant, through four POST
 * endpoints that take an ExecuteTenantSqlParam body and forward it to DbSqlService. Query
 * endpoints return the service's Table inside a SuccessResponse. Update endpoints return an empty
 * NoDataResponse once the service call finishes, so a failure can only surface as an exception
 * from the service. Cluster-level calls are checked against CLUSTER:UPDATE on the cluster id,
 * tenant-level calls against TENANT:UPDATE on the tenant id.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.database.DbSqlService;
import com.veldevel.ocp.obops.database.model.ExecuteTenantSqlParam;
import com.veldevel.ocp.obsdk.model.Table;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping(value = {"/api/v2"})
@AuditIgnore
public class ObSqlExecuteController {

    @Autowired
    private DbSqlService dbSqlService;

    @ApiOperation(summary = "执行系统租户查询SQL", description = "执行租户SQL，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/sql/query", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<Table> executeSysTenantQuery(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "执行租户SQL传参", required = true) @Valid @RequestBody ExecuteTenantSqlParam param) {
        // Passes the cluster id and the untouched body to executeSysTenantQuery and wraps the
        // returned Table.
        return ResponseBuilder.single(dbSqlService.executeSysTenantQuery(id, param));
    }
    
    @ApiOperation(summary = "执行系统租户更新SQL", description = "执行租户SQL，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/sql/update", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse executeSysTenantUpdate(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "执行租户SQL传参", required = true) @Valid @RequestBody ExecuteTenantSqlParam param) {
        // The update call returns nothing, so success is signalled only by reaching noData without
        // an exception.
        dbSqlService.executeSysTenantUpdate(id, param);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "执行租户查询SQL", description = "执行租户SQL，访问权限：CLUSTER:#id:TENANT:#tenantId:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/sql/query",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<Table> executeTenantQuery(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "执行租户SQL传参", required = true) @Valid @RequestBody ExecuteTenantSqlParam param) {
        // Only tenantId reaches the permission check and the service; the cluster id in the path
        // is bound but not passed on, so the tenant id alone decides where the SQL runs.
        return ResponseBuilder.single(dbSqlService.executeTenantQuery(tenantId, param));
    }

    @ApiOperation(summary = "执行租户更新SQL", description = "执行租户SQL，访问权限：CLUSTER:#id:TENANT:#tenantId:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/sql/update",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse executeTenantUpdate(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "执行租户SQL传参", required = true) @Valid @RequestBody ExecuteTenantSqlParam param) {
        // Uses the same tenant-only routing as executeTenantQuery, with the same empty response as
        // the system-tenant update.
        dbSqlService.executeTenantUpdate(tenantId, param);
        return ResponseBuilder.noData();
    }

}
