/*
 * Exposes OceanBase cluster parameter management as REST endpoints under /api/v2, covering
 * parameter templates, parameter metadata, live cluster parameters, their change history and
 * load-type parameter previews. Each handler builds a query or passes request data to one of three
 * injected services, then wraps the result with ResponseBuilder as a single, paginated, iterable
 * or empty response. No handler keeps state between requests. Access is checked before each
 * handler runs by a PreAuthorize expression: read endpoints need CLUSTER:READ and changing
 * endpoints need CLUSTER:UPDATE, and routes with a cluster id pass that id as #id so the check
 * applies to that cluster. The class-level AuditResource tags these operations as cluster
 * management events on a cluster resource.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterParameterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObEdition;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;
import com.veldevel.ocp.core.openapi.Dedicated;
import com.veldevel.ocp.core.openapi.DedicatedTo;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.cluster.ClusterLoadTypeParameterService;
import com.veldevel.ocp.obops.cluster.model.ClusterLoadTypeParameterTemplate;
import com.veldevel.ocp.obops.parameter.ClusterParameterService;
import com.veldevel.ocp.obops.parameter.ClusterParameterTemplateService;
import com.veldevel.ocp.obops.parameter.LoadTypeParameter;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameter;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterChange;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterInfo;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterTemplate;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterTemplateObVersionRelation;
import com.veldevel.ocp.obops.parameter.param.ClusterParameterTemplateParam;
import com.veldevel.ocp.obops.parameter.param.QueryClusterLoadTypeRequest;
import com.veldevel.ocp.obops.parameter.param.QueryClusterParameterParam;
import com.veldevel.ocp.obops.parameter.param.QueryClusterParameterTemplateParam;
import com.veldevel.ocp.obops.parameter.param.SetClusterParameterParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Cluster - Parameter Controller
 */
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Cluster Parameter", description = "OceanBase 集群参数管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
@Slf4j
public class ObClusterParameterController {

    /**
     * Handles live parameters and parameter metadata for clusters, including batch updates,
     * startup parameters and change history.
     */
    @Autowired
    private ClusterParameterService clusterParameterService;
    /**
     * Handles the parameter template endpoints, including create, update, delete, export, YAML
     * parsing and template lookups by version or load type.
     */
    @Autowired
    private ClusterParameterTemplateService clusterParameterTemplateService;
    /**
     * Used only by the load-type preview endpoint to compute parameters for a given cluster and
     * load type.
     */
    @Autowired
    private ClusterLoadTypeParameterService clusterLoadTypeService;

    /**
     * 获取集群参数模板列表
     */
    @ApiOperation(summary = "获取集群参数模板列表", description = "获取集群参数模板列表，访问权限：'CLUSTER:READ'")
    @GetMapping(value = "/ob/clusters/parameterTemplates", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public PaginatedResponse<ClusterParameterTemplate> listClusterParameterTemplates(
            @Parameter(description = "模板名") @Valid @RequestParam(value = "name", required = false) String nameLike,
            @Dedicated(to = DedicatedTo.FRONTEND) @Parameter(description = "OB 版本") @RequestParam(value = "obVersion", required = false) String obVersion,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable pageable,
            @Parameter(description = "参数模版模式") @RequestParam(value = "templateMode", required = false) TemplateMode templateMode) {
        // A templateMode that is missing from the query arrives as null, so ObjectUtils.isNotEmpty
        // falls back to DISTRIBUTED_SHARED_NOTHING. Omitting the mode therefore lists only that
        // mode's templates and never all modes at once. The name and obVersion filters are passed
        // through as given, and either may be null.
        QueryClusterParameterTemplateParam queryParam = QueryClusterParameterTemplateParam.builder()
            .nameLike(nameLike)
            .obVersion(obVersion)
            .templateMode(ObjectUtils.isNotEmpty(templateMode) ? templateMode : TemplateMode.DISTRIBUTED_SHARED_NOTHING)
            .build();
        // When the caller sends no paging parameters, PageableDefault supplies a page size of
        // Integer.MAX_VALUE sorted by id descending. In that case every matching template comes
        // back in one page, with the highest id first.
        return ResponseBuilder.paginated(clusterParameterTemplateService.listTemplates(queryParam, pageable));
    }

    /**
     * 获取集群参数模板
     */
    @ApiOperation(summary = "获取集群参数模板", description = "获取集群参数模板，访问权限：'CLUSTER:READ'")
    @GetMapping(value = "/ob/clusters/parameterTemplates/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public SuccessResponse<ClusterParameterTemplate> getClusterParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId) {
        // The path pattern [\d]+ matches digits only, so a non-numeric id such as
        // /parameterTemplates/abc does not reach this handler. That lets this route sit beside
        // literal routes such as /parameterTemplates/obVersionRelation without a clash.
        return ResponseBuilder.single(clusterParameterTemplateService.findTemplate(templateId));
    }

    /**
     * 创建集群参数模板
     */
    @ApiOperation(summary = "创建集群参数模板", description = "创建集群参数模板，访问权限：'CLUSTER:UPDATE'")
    @PostMapping(value = "/ob/clusters/parameterTemplates", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public SuccessResponse<ClusterParameterTemplate> createClusterParameterTemplate(
            @Parameter(description = "创建集群参数模板传参", required = true) @Valid @RequestBody ClusterParameterTemplateParam param) {
        // The body is checked by Bean Validation before the service is called. The created
        // template, as returned by the service, is sent back to the caller.
        return ResponseBuilder.single(clusterParameterTemplateService.createTemplate(param));
    }

    /**
     * 修改集群参数模板
     */
    @ApiOperation(summary = "修改集群参数模板", description = "修改集群参数模板，访问权限：'CLUSTER:UPDATE'")
    @PutMapping(value = "/ob/clusters/parameterTemplates/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public SuccessResponse<ClusterParameterTemplate> updateClusterParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId,
            @Parameter(description = "修改集群参数模板传参", required = true) @Valid @RequestBody ClusterParameterTemplateParam param) {
        // The template id comes from the path and the new contents come from the validated body.
        // Both are handed to the service, which returns the updated template.
        return ResponseBuilder.single(clusterParameterTemplateService.updateTemplate(templateId, param));
    }

    /**
     * 删除集群参数模板
     */
    @ApiOperation(summary = "删除集群参数模板", description = "删除集群参数模板，访问权限：'CLUSTER:UPDATE'")
    @DeleteMapping(value = "/ob/clusters/parameterTemplates/{id:[\\d]+}")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public NoDataResponse deleteClusterParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId) {
        // If the service throws, the exception propagates and the empty success response on the
        // next line is never built.
        clusterParameterTemplateService.deleteTemplate(templateId);
        return ResponseBuilder.noData();
    }

    /**
     * 导出集群参数模版
     */
    @ApiOperation(summary = "导出集群参数模版")
    @PostMapping("/ob/clusters/parameterTemplates/{id:[\\d]+}/export")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public ResponseEntity<Resource> exportClusterParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable(value = "id") Long templateId) {
        // The exported template is streamed back as a generic binary download.
        Resource resource = clusterParameterTemplateService.exportClusterParameterTemplate(templateId);
        // The Content-Disposition header is set to plain attachment with no filename parameter, so
        // the client picks the saved file's name. The media type is application/octet-stream
        // whatever format the service writes.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment")
                .body(resource);
    }

    /**
     * 解析集群参数模版 yaml 文件
     */
    @ApiOperation(summary = "解析集群参数模版 yaml 文件")
    @PostMapping("/ob/clusters/parameterTemplates/parseFile")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public SuccessResponse<ClusterParameterTemplate> parseClusterParameterTemplateFile(
            @RequestPart("file") MultipartFile file) {
        // The upload must arrive as a multipart part named file. The parsed content is returned as
        // a template object, and this handler itself stores nothing.
        return ResponseBuilder.single(clusterParameterTemplateService.parseClusterParameterTemplateFile(file));
    }

    /**
     * Unlike the other handlers, this one is documented with the Swagger Operation annotation and
     * an explicit operationId.
     */
    @Operation(summary = "查询集群参数模板与Ob版本映射关系", operationId = "getParameterTemplateObVersionRelation",
            description = "访问权限：'CLUSTER:READ'")
    @GetMapping("/ob/clusters/parameterTemplates/obVersionRelation")
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public SuccessResponse<ClusterParameterTemplateObVersionRelation> getParameterTemplateObVersionRelation(
            @Parameter(description = "ob 版本") @Valid @RequestParam("version") String version) {
        // The version query parameter is required, because RequestParam defaults to required. A
        // request without it is rejected before this method runs.
        return ResponseBuilder.single(clusterParameterTemplateService.getObVersionParameterTemplateRelation(version));
    }

    /**
     * 获取集群负载类型对应的参数模板
     */
    @ApiOperation(summary = "获取集群负载类型对应的参数模板", description = "访问权限：'CLUSTER:READ'")
    @GetMapping(value = "/ob/clusters/loadTypeParameterTemplate")
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public PaginatedResponse<ClusterLoadTypeParameterTemplate> getLoadTypeParameterTemplate(
            @RequestParam(value = "obVersion", required = true) String obVersion,
            @RequestParam(value = "loadType", required = false) LoadType loadType,
            @RequestParam(value = "templateMode", required = false) TemplateMode templateMode) {

        // The same null-to-DISTRIBUTED_SHARED_NOTHING default is applied to templateMode here.
        // obVersion is required, while loadType may be null and is passed on unchanged. A loadType
        // string that matches no LoadType constant fails conversion before this method runs.
        QueryClusterLoadTypeRequest queryParam = QueryClusterLoadTypeRequest.builder()
                .obVersion(obVersion)
                .loadType(loadType)
                .templateMode(ObjectUtils.isNotEmpty(templateMode) ? templateMode : TemplateMode.DISTRIBUTED_SHARED_NOTHING)
                .build();
        // This calls the listTemplates overload that takes a load-type request and no Pageable.
        // The paginated wrapper is built from whatever the service returns for that request.
        return ResponseBuilder.paginated(clusterParameterTemplateService.listTemplates(queryParam));
    }

    /**
     * 获取集群参数元信息列表
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取集群参数元信息列表", description = "访问权限：'CLUSTER:READ'")
    @GetMapping(value = "/ob/clusters/parameterInfo")
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public IterableResponse<ClusterParameterInfo> listObClusterParameterInfo(
            @Parameter(description = "集群参数名") @Valid @RequestParam(value = "name", required = false) String name,
            @Parameter(description = "集群参数类型") @Valid @RequestParam(value = "parameterType", required = false) List<ClusterParameterType> parameterTypeList,
            @Parameter(description = "ob 发行版") @Valid @RequestParam(value = "edition", required = false) ObEdition edition,
            @Parameter(description = "ob 版本") @Valid @RequestParam(value = "version", required = false) String version) {
        // All four filters are optional, and any that are omitted reach the service as null.
        // parameterType may be repeated in the query to filter by several parameter types.
        return ResponseBuilder.iterable(clusterParameterService.listClusterParameterInfo(name, parameterTypeList, edition, version));
    }

    /**
     * 获取集群参数列表
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取集群参数列表", description = "访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/parameters")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<ClusterParameter> listObClusterParameters(@PathVariable("id") Long id,
            @RequestParam(value = "readonly", required = false) Boolean readonly,
            @RequestParam(value = "changed", required = false) Boolean changed) {
        // readonly and changed are nullable Boolean objects, not primitives, so an omitted flag
        // reaches the query as null instead of false. The cluster id from the path is the same
        // value the PreAuthorize check used as #id.
        QueryClusterParameterParam queryParam =
                QueryClusterParameterParam.builder().clusterId(id).readonly(readonly).changed(changed).build();
        return ResponseBuilder.iterable(clusterParameterService.listParameters(queryParam));
    }

    /**
     * Lists the cluster's startup parameters, checked against CLUSTER:READ on the cluster id in
     * the path. The call is separate from the filtered parameter listing above and takes only the
     * cluster id.
     */
    @ApiOperation(summary = "获取集群启动参数列表")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/startupParameters")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<ClusterParameter> listObClusterStartupParameters(@PathVariable("id") Long id) {
        return ResponseBuilder.iterable(clusterParameterService.listStartupParameters(id));
    }

    /**
     * 修改集群参数，支持批量修改
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "修改集群参数，支持批量修改", description = "访问权限：'CLUSTER:UPDATE', #id")
    @PutMapping(value = "/ob/clusters/{id:[\\d]+}/parameters")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse updateObClusterParameter(@PathVariable("id") Long id,
            @Valid @RequestBody List<SetClusterParameterParam> params) {
        // The whole list of parameter changes is sent to the service in one call for the cluster
        // named in the path. The empty success response is returned only if that call completes
        // without throwing.
        clusterParameterService.batchUpdateParameters(id, params);
        return ResponseBuilder.noData();
    }

    /**
     * 获取集群参数修改历史
     */
    @ApiOperation(summary = "获取集群参数修改历史", description = "访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/parameterChanges")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<ClusterParameterChange> listObClusterParameterChanges(@PathVariable("id") Long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "operator", required = false) String operator,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // startTime, endTime, name and operator are all optional and reach the service as null
        // when omitted. As with the template list, the default Pageable returns every matching
        // change in one page, with the highest id first.
        return ResponseBuilder.paginated(
                clusterParameterService.findParameterChanges(id, startTime, endTime, name, operator, pageable));
    }

    /**
     * Returns a preview of the parameters that a given load type would use for this cluster. Both
     * the cluster id and loadType are required, and the permission check is scoped to the cluster
     * id.
     */
    @ApiOperation(summary = "获取集群负载类型的参数，仅供前端修改负载类型页使用",
            description = "获取集群负载类型的参数，仅供前端修改负载类型页使用，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/loadTypeParameterPreview")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<LoadTypeParameter> listLoadTypeParameterPreview(
            @PathVariable(value = "id", required = true) Long id,
            @RequestParam(value = "loadType", required = true) LoadType loadType) {
        // The result is wrapped as a single response, so one LoadTypeParameter object is returned
        // for the cluster and load type.
        return ResponseBuilder.single(clusterLoadTypeService.listLoadTypeParameters(id, loadType));
    }

}
