/*
 * Exposes HTTP endpoints under /api/v2 for listing, inspecting, migrating and cleaning up the
 * resource units of one cluster, identified by the numeric path id. Each handler only reshapes
 * request data and delegates: unit queries and migration go to clusterUnitService, and unused-unit
 * cleanup goes to resourcePoolService. Results are wrapped through ResponseBuilder, either as a
 * single value, an iterable or an empty success. Read endpoints need CLUSTER:READ on that id and
 * state-changing ones need CLUSTER:UPDATE, checked by @PreAuthorize before the method body runs.
 * The class-level @AuditResource records every call under the cluster-management event and cluster
 * resource type.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.cluster.model.UnitMigrateDestination;
import com.veldevel.ocp.obops.cluster.param.ListUnitParam;
import com.veldevel.ocp.obops.cluster.param.MigrateUnitParam;
import com.veldevel.ocp.obops.internal.cluster.ClusterUnitServiceImpl;
import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;
import com.veldevel.ocp.obops.resource.model.UnitInfo;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Validated
@RequestMapping(value = "/api/v2")
@Tag(name = "OceanBase Unit", description = "OceanBase UNIT管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObUnitController {

    /**
     * Backs every unit endpoint except the unused-unit cleanup; it is injected as the concrete
     * implementation class rather than an interface.
     */
    @Autowired
    private ClusterUnitServiceImpl clusterUnitService;

    /**
     * Used only by tryDeleteUnusedUnit.
     */
    @Autowired
    private ResourcePoolService resourcePoolService;

    /**
     * The {id:[\\d]+} pattern means a non-numeric id such as /ob/clusters/abc/units never matches
     * this mapping, so it never reaches the handler or the permission check.
     */
    @ApiOperation(summary = "获取 unit 信息列表", description = "获取 unit 信息列表，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/units", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(value = "hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<UnitInfo> listUnitInfo(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "租户ID") @RequestParam(name = "tenantId", required = false) Long tenantId,
            @Parameter(description = "OBServer IP") @RequestParam(name = "serverIp", required = false) String serverIp,
            @Parameter(description = "OBServer 端口") @RequestParam(name = "serverPort", required = false) Integer serverPort,
            @Parameter(description = "Unit ID") @RequestParam(name = "obUnitId", required = false) List<Long> obUnitIdList) {

        // Every filter is optional and stays null when its query parameter is absent. Repeating
        // obUnitId, as in ?obUnitId=1&obUnitId=2, binds both values into obUnitIdList.
        ListUnitParam param = ListUnitParam.builder()
                .tenantId(tenantId)
                .serverIp(serverIp)
                .serverPort(serverPort)
                .obUnitIdList(obUnitIdList)
                .build();
        return ResponseBuilder.iterable(clusterUnitService.listUnitInfo(id, param));
    }

    /**
     * Returns one unit rather than a list. Both the cluster id and the unit id must be all digits
     * to match the route.
     */
    @ApiOperation(summary = "获取 unit 信息", description = "获取 unit 信息列表，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/units/{obUnitId:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(value = "hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<UnitInfo> getUnitInfo(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "Unit ID", required = true) @PathVariable(name = "obUnitId") Long obUnitId) {

        return ResponseBuilder.single(clusterUnitService.getUnitInfo(id, obUnitId));
    }

    /**
     * Unlike listUnitInfo, serverIp is mandatory here. A request without it is rejected by Spring
     * with a missing-parameter error before getUnitStats is called.
     */
    @ApiOperation(summary = "获取指定unit的信息", description = "获取指定unit相关的信息，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/units/{obUnitId:[\\d]+}/stats", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(value = "hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterUnitViewOfUnit> getUnitStats(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "ob unit id", required = true) @PathVariable(name = "obUnitId", required = true) Long obUnitId,
            @Parameter(description = "server地址", required = true) @RequestParam(name = "serverIp", required = true) String serverIp) {

        return ResponseBuilder.single(clusterUnitService.getUnitStats(id, obUnitId, serverIp));
    }

    /**
     * Only reads the candidate targets for a later call to migrateUnit, so READ permission is
     * enough.
     */
    @ApiOperation(summary = "获取UNIT迁移的目的端机器列表", description = "查询unit的迁移目的端列表，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/units/{obUnitId:[\\d]+}/migrateDestinations", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(value = "hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<UnitMigrateDestination> getUnitMigrateDestination(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "ob unit id", required = true) @PathVariable("obUnitId") Long obUnitId) {

        return ResponseBuilder.single(clusterUnitService.getMigrateDestinations(id, obUnitId));
    }

    /**
     * Accepts only JSON bodies. The service receives the cluster id and the deserialized
     * MigrateUnitParam, and the response carries no payload on success.
     */
    @ApiOperation(summary = "触发unit迁移", description = "发起UNIT迁移，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/units/{obUnitId:[\\d]+}/migrate", produces = MediaType.APPLICATION_JSON_VALUE, consumes = {
            MediaType.APPLICATION_JSON_VALUE})
    @PreAuthorize(value = "hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse migrateUnit(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "迁移的ob unit id", required = true) @PathVariable("obUnitId") Long obUnitId,
            @Parameter(description = "迁移目标端机器地址", required = true) @RequestBody MigrateUnitParam migrateUnitParam) {

        clusterUnitService.migrateUnit(id, migrateUnitParam);
        return ResponseBuilder.noData();
    }

    /**
     * The route is named rollbackMigration, but it delegates to cancelMigrateUnit with the cluster
     * id and unit id. No request body is declared.
     */
    @ApiOperation(summary = "回滚unit迁移", description = "回滚unit迁移，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/units/{obUnitId:[\\d]+}/rollbackMigration", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(value = "hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse rollbackMigrateUnit(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "回滚迁移的ob unit id", required = true) @PathVariable("obUnitId") Long obUnitId) {

        clusterUnitService.cancelMigrateUnit(id, obUnitId);
        return ResponseBuilder.noData();
    }

    /**
     * The literal segment tryDeleteUnusedUnit fails the digits-only pattern of the {obUnitId}
     * routes, so it cannot be mistaken for a unit id. Cleanup is scoped to the cluster id only.
     */
    @ApiOperation(summary = "尝试删除未关联租户的资源", description = "尝试删除未关联租户的资源，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/units/tryDeleteUnusedUnit", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(value = "hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse tryDeleteUnusedUnit(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        resourcePoolService.tryDeleteUnusedUnit(id);
        return ResponseBuilder.noData();
    }

}
