/*
 * Exposes list, create, modify and delete operations on a tenant's databases, plus an index lookup
 * for one table, all under a cluster and tenant path. The database operations go to
 * DatabaseService, keyed by tenantId and, for a single database, by dbName. The index lookup goes
 * to ObTableSchemaService and also receives the cluster id. Every handler authorizes with a
 * hasPermit check on tenantId rather than on the cluster id: TENANT:READ for reads and
 * TENANT:UPDATE for writes.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.database.DatabaseService;
import com.veldevel.ocp.obops.database.model.Database;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obops.database.param.CreateDatabaseParam;
import com.veldevel.ocp.obops.database.param.ModifyDatabaseParam;
import com.veldevel.ocp.perf.sql.diag.ObTableSchemaService;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.common.OpsRestrict;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Database", description = "OceanBase 数据库管理")
@AuditResource(eventType = EventType.OB_TENANT_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
@Slf4j
public class ObDatabaseController {

    @Resource
    private DatabaseService databaseService;
    @Autowired
    private ObTableSchemaService schemaService;

    /**
     * The cluster id is bound from the path but not passed to the service; only tenantId selects
     * which databases are listed.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取数据库列表", description = "获取数据库列表，访问权限：'TENANT:READ', #tenantId")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/databases",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<Database> listDatabases(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        return ResponseBuilder.iterable(databaseService.listDatabases(tenantId));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "创建数据库", description = "创建数据库，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/databases",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    @OpsRestrict("id")
    public SuccessResponse<Database> createDatabase(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "创建数据库传参", required = true) @Valid @RequestBody CreateDatabaseParam param) {
        // The Database returned by the service is wrapped as the single response body.
        return ResponseBuilder.single(databaseService.createDatabase(tenantId, param));
    }

    /**
     * dbName is a plain path variable with no pattern, so it matches any single path segment. It
     * is passed as-is to the service, along with tenantId and the validated body.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "修改数据库", description = "修改数据库，访问权限：'TENANT:UPDATE', #tenantId")
    @PutMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/databases/{dbName}",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<Database> modifyDatabase(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "数据库名", required = true) @PathVariable("dbName") String dbName,
            @Parameter(description = "修改数据库传参", required = true) @Valid @RequestBody ModifyDatabaseParam param) {
        return ResponseBuilder.single(databaseService.modifyDatabase(tenantId, dbName, param));
    }

    /**
     * Delete takes no body and returns an empty success response once deleteDatabase returns.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除数据库", description = "删除数据库，访问权限：'TENANT:UPDATE', #tenantId")
    @DeleteMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/databases/{dbName}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    @OpsRestrict("id")
    public NoDataResponse deleteDatabase(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "数据库名", required = true) @PathVariable("dbName") String dbName) {
        // Nothing from this call goes into the response. If it throws, the method exits before the
        // empty response is built.
        databaseService.deleteDatabase(tenantId, dbName);
        return ResponseBuilder.noData();
    }

    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/databases/{dbName}/indexes",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(summary = "查询表的索引列表", description = "查询表的索引列表")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<TableIndex> getTableIndexes(
            @Parameter(description = "集群Id") @PathVariable("id") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "DB name") @PathVariable("dbName") String dbName,
            @Parameter(description = "tableName") @RequestParam("tableName") String tableName) {
        // Here the cluster id is used: the cluster id, tenant id, database name and table name all
        // go to getTableIndex, in that order.
        return ResponseBuilder.iterable(schemaService.getTableIndex(clusterId, tenantId, dbName, tableName));
    }

}
