/*
 * Manages unit specifications through create, modify, delete, paged listing and a limit-rule
 * lookup, each delegating to unitSpecService. None of these routes carries a cluster id in the
 * path, and every handler is marked @PermitAll, so no per-cluster hasPermit expression is
 * evaluated here. Request bodies for create and modify are bean-validated before the service call.
 * All calls are audited under the cluster-management event, with no resource type given.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.ob.tenant.UnitSpecType;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.obops.common.model.UnitSpec;
import com.veldevel.ocp.obops.tenant.UnitSpecService;
import com.veldevel.ocp.obops.tenant.model.UnitSpecLimitRule;
import com.veldevel.ocp.obops.tenant.param.CreateUnitSpecParam;
import com.veldevel.ocp.obops.tenant.param.ModifyUnitSpecParam;
import com.veldevel.ocp.obops.tenant.param.QueryUnitSpecParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = "/api/v2")
@Tag(name = "OceanBase Unit Spec", description = "OceanBase 资源单元规格管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT)
public class ObUnitSpecController {

    @Resource
    private UnitSpecService unitSpecService;

    @ApiOperation(summary = "创建资源单元规格", description = "创建资源单元规格，访问权限：CLUSTER:*:READ，至少要有任意集群的读权限才可操作此接口")
    @PostMapping(value = "/ob/unitSpecs", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public SuccessResponse<UnitSpec> createUnitSpec(@Valid @RequestBody CreateUnitSpecParam param) {
        return ResponseBuilder.single(unitSpecService.createUnitSpec(param));
    }

    @ApiOperation(summary = "删除资源单元规格", description = "删除资源单元规格，访问权限：CLUSTER:*:READ，至少要有任意集群的读权限才可操作此接口")
    @DeleteMapping(value = "/ob/unitSpecs/{specId:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public NoDataResponse deleteUnitSpec(
            @Parameter(description = "资源单元规格id", required = true) @PathVariable("specId") Long specId) {
        // Deletes by spec id alone and returns an empty success response.
        unitSpecService.deleteUnitSpec(specId);
        return ResponseBuilder.noData();
    }

    /**
     * The path supplies the spec id and the validated body supplies the changes. The response is
     * the spec returned by the service.
     */
    @ApiOperation(summary = "修改资源单元规格", description = "修改资源单元规格，访问权限：CLUSTER:*:READ，至少要有任意集群的读权限才可操作此接口")
    @PutMapping(value = "/ob/unitSpecs/{specId:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public SuccessResponse<UnitSpec> modifyUnitSpec(
            @Parameter(description = "资源单元规格id", required = true) @PathVariable("specId") Long specId,
            @Parameter(description = "修改资源单元规格传参", required = true) @Valid @RequestBody ModifyUnitSpecParam param) {
        return ResponseBuilder.single(unitSpecService.modifyUnitSpec(specId, param));
    }

    @PagingApiOperation(summary = "获取资源单元规格列表", description = "获取资源单元规格列表")
    @GetMapping(value = "/ob/unitSpecs", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public PaginatedResponse<UnitSpec> listUnitSpecs(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = {"id"}, direction = Sort.Direction.ASC) Pageable pageable,
            @Parameter(description = "规格名") @RequestParam(value = "name", required = false) String name,
            @Parameter(description = "类别") @RequestParam(value = "type", required = false) List<UnitSpecType> typeList,
            @Parameter(description = "集群ID") @RequestParam(value = "clusterId", required = false) Long clusterId,
            @Parameter(description = "存储架构") @RequestParam(value = "storageArchitecture", required = false) String storageArchitecture) {
        // Filters left out of the query string stay null. Repeating type, as in ?type=A&type=B,
        // binds each value to a UnitSpecType into typeList.
        QueryUnitSpecParam param =
                QueryUnitSpecParam.builder()
                        .name(name)
                        .typeList(typeList)
                        .clusterId(clusterId)
                        .storageArchitecture(storageArchitecture)
                        .build();
        return ResponseBuilder.paginated(unitSpecService.listUnitSpec(param, pageable));
    }

    /**
     * clusterId has no required=false, so it defaults to required. A call without it is rejected
     * by Spring before getUnitSpecLimitRule runs.
     */
    @ApiOperation(summary = "查询资源单元规格限制规则", description = "根据 集群ID 查询资源单元规格限制规则")
    @GetMapping(value = "/ob/unitSpecs/limitRule", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public SuccessResponse<UnitSpecLimitRule> getUnitSpecLimitRule(
            @Parameter(description = "集群ID") @RequestParam(value = "clusterId") Long clusterId) {
        return ResponseBuilder.single(unitSpecService.getUnitSpecLimitRule(clusterId));
    }
}
