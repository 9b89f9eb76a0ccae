/*
 * Exposes the REST endpoints for compute resources under /api/v2. These cover regions, IDCs, host
 * types, hosts and VPCs, plus host connectivity probes, log query and download, system check and
 * repair tasks, agent reinstall, tagging and pre-create checks. Every handler passes its path
 * variables, query parameters or validated body straight to one injected service. It then wraps
 * the return value with ResponseBuilder as single, paginated, iterable or noData. The only state
 * held is the set of injected service singletons, so no call order between endpoints is required
 * by this class itself. Access is gated per method through @PermitAll, @InnerEvaluate or a
 * hasPermit expression.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.compute.agent.HostAgentOperationService;
import com.veldevel.ocp.compute.checker.SystemCheckerService;
import com.veldevel.ocp.compute.checker.enums.ProductType;
import com.veldevel.ocp.compute.checker.model.CheckSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.RepairSystemInfoReport;
import com.veldevel.ocp.compute.host.ComputeStatsService;
import com.veldevel.ocp.compute.host.HostDiagnoseService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.HostTypeService;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.manager.apsara.ApsaraHostCheckService;
import com.veldevel.ocp.compute.host.model.BatchCheckHostDirectoryResponse;
import com.veldevel.ocp.compute.host.model.BatchCheckHostUserExistsResponse;
import com.veldevel.ocp.compute.host.model.CheckHostPortOccupiedResult;
import com.veldevel.ocp.compute.host.model.HostConnectResult;
import com.veldevel.ocp.compute.host.model.PreCreateHostCheckRequest;
import com.veldevel.ocp.compute.host.model.PreCreateHostCheckResult;
import com.veldevel.ocp.compute.host.param.BatchCheckHostDirectoryRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckHostUserExistsRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckPortOccupiedRequest;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.BatchDeleteHostRequest;
import com.veldevel.ocp.compute.host.param.CheckSystemInfoRequest;
import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.param.FindHostParams;
import com.veldevel.ocp.compute.host.param.ImportHostRequest;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.compute.host.param.UpdateHostRequest;
import com.veldevel.ocp.compute.host.param.UpdateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.UpdateIdcRequest;
import com.veldevel.ocp.compute.host.param.UpdateRegionRequest;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.compute.vpc.model.CreateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.UpdateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostIdcStats;
import com.veldevel.ocp.core.model.host.HostType;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.openapi.Dedicated;
import com.veldevel.ocp.core.openapi.DedicatedTo;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;
import com.veldevel.ocp.service.compute.log.model.DownloadAllLogRequest;
import com.veldevel.ocp.service.compute.log.model.QueryLogRequest;
import com.veldevel.ocp.service.compute.log.model.QueryLogResult;
import com.veldevel.ocp.service.operation.QueryLogService;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.ProcessingException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.data.web.SortDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level mapping prefixes every handler path with /api/v2, so GET
 * /api/v2/compute/regions/7 reaches getRegion with id 7. Handlers keep no per-request data in
 * fields. Each one is a single delegation, and any exception a service throws propagates unchanged
 * unless a handler catches it, as queryLog does.
 */
@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "Computing Service", description = "主机管理模块，含区域、机房、机型、主机")
@AuditResource(eventType = EventType.COMPUTE_HOST_MANAGEMENT, resourceType = ResourceType.COMPUTE_HOST)
public class ComputeController {

    /**
     * Field injection with the default required=true means the application context fails to start
     * if any of these service beans is absent.
     */
    @Autowired
    private RegionService regionService;
    @Autowired
    private IdcService idcService;
    @Autowired
    private HostTypeService hostTypeService;
    @Autowired
    private HostService hostService;
    @Autowired
    private VpcService vpcService;
    @Autowired
    private ComputeStatsService computeStatsService;
    @Autowired
    private QueryLogService queryLogService;
    @Autowired
    private SystemCheckerService systemCheckerService;
    @Autowired
    private HostAgentOperationService hostAgentOperationService;
    @Autowired
    private HostServiceManager hostServiceManager;
    /**
     * Unlike the other fields this one is optional: when no ApsaraHostCheckService bean exists in
     * the context, Spring leaves it null. preCreateHostCheck tests for that null before use.
     */
    @Autowired(required = false)
    private ApsaraHostCheckService apsaraHostCheck;

    /**
     * Without page, size or sort query parameters, the defaults produce a single page holding up
     * to Integer.MAX_VALUE regions ordered by id descending. That is effectively the whole table
     * with the highest id first. A client can still pass page, size and sort to narrow it.
     */
    @Published(since = "3.1.2")
    @PagingApiOperation(summary = "获取地域列表", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/regions")
    @PermitAll
    public PaginatedResponse<Region> listRegions(@Parameter(hidden = true)
                                                 @PageableDefault(size = Integer.MAX_VALUE, sort = "id",
                                                         direction = Sort.Direction.DESC) Pageable pageable) {
        // ResponseBuilder.paginated receives the Page from regionService, so paging metadata in
        // the response comes from that Page rather than being computed here.
        return ResponseBuilder.paginated(regionService.findAll(pageable));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "增加地域", description = "访问权限：'HOST:CREATE'")
    @PostMapping(value = "/compute/regions")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public SuccessResponse<Region> createRegion(@Valid @RequestBody CreateRegionRequest regionRequest) {
        // @Valid on the body runs bean validation during argument binding. A body that violates a
        // constraint is rejected before createRegion is ever called, so the service only sees
        // requests that passed those checks.
        return ResponseBuilder.single(regionService.createRegion(regionRequest));
    }

    /**
     * The {id:[\\d]+} pattern matches only digit strings, so negative or non-numeric ids never
     * bind here. A digit string larger than Long.MAX_VALUE fails type conversion before the
     * handler runs.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取指定地域详细信息", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/regions/{id:[\\d]+}")
    @PermitAll
    public SuccessResponse<Region> getRegion(@PathVariable Long id) {
        return ResponseBuilder.single(regionService.findRegion(id));
    }

    /**
     * Whether a region that still has IDCs is refused is decided inside
     * regionService.deleteRegion. This handler adds no check of its own.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除指定地域（没有下属IDC的空地域才可被删除）", description = "访问权限：'HOST:DELETE'")
    @DeleteMapping(value = "/compute/regions/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public NoDataResponse deleteRegion(@PathVariable long id) {
        regionService.deleteRegion(id);
        // noData is returned only when deleteRegion completes without throwing. Any failure
        // surfaces as the service's exception instead of an empty success.
        return ResponseBuilder.noData();
    }

    /**
     * The id comes from the path and the changes from the validated body. Both are handed to the
     * service together, which returns the updated region.
     */
    @ApiOperation(summary = "修改地域", description = "访问权限：'HOST:UPDATE'")
    @PutMapping(value = "/compute/regions/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public SuccessResponse<Region> updateRegion(@PathVariable long id,
                                                @Valid @RequestBody UpdateRegionRequest request) {
        return ResponseBuilder.single(regionService.updateRegion(id, request));
    }

    /**
     * nonAzone is hidden from the API docs and defaults to false when omitted. So ?nonAzone=true
     * is the only way to pass true through to idcService.findAll.
     */
    @Published(since = "3.1.2")
    @PagingApiOperation(summary = "获取机房列表", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/idcs")
    @PermitAll
    public PaginatedResponse<Idc> listIdcs(@Parameter(hidden = true)
                                           @PageableDefault(size = Integer.MAX_VALUE, sort = "id",
                                                   direction = Sort.Direction.DESC) Pageable pageable,
                                           @Parameter(hidden = true) @RequestParam(name = "nonAzone",
                                                   required = false, defaultValue = "false") Boolean nonAzone) {
        // The paging defaults match listRegions: one page of up to Integer.MAX_VALUE IDCs, id
        // descending, unless the client overrides them.
        return ResponseBuilder.paginated(idcService.findAll(pageable, nonAzone));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "增加一个新机房", description = "访问权限：'HOST:CREATE'")
    @PostMapping(value = "/compute/idcs")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public SuccessResponse<Idc> createIdc(@Valid @RequestBody CreateIdcRequest dataCenterRequest) {
        return ResponseBuilder.single(idcService.createIdc(dataCenterRequest));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取指定机房详细信息", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/idcs/{id:[\\d]+}")
    @PermitAll
    public SuccessResponse<Idc> getIdc(@PathVariable long id) {
        return ResponseBuilder.single(idcService.nullSafeGetIdc(id));
    }

    /**
     * As with regions, any rule that an IDC must have no hosts before deletion lives in
     * idcService.deleteIdc, not in this handler.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除指定机房（没有下属主机的空机房才可被删除）", description = "访问权限：'HOST:DELETE'")
    @DeleteMapping(value = "/compute/idcs/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public NoDataResponse deleteIdc(@PathVariable long id) {
        idcService.deleteIdc(id);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "修改机房", description = "访问权限：'HOST:UPDATE'")
    @PutMapping(value = "/compute/idcs/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public SuccessResponse<Idc> updateIdc(@PathVariable long id, @Valid @RequestBody UpdateIdcRequest request) {
        return ResponseBuilder.single(idcService.updateIdc(id, request));
    }

    /**
     * The same paging defaults as the region and IDC lists apply: all host types in one page,
     * highest id first.
     */
    @Published(since = "3.1.2")
    @PagingApiOperation(summary = "获取机型列表", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hostTypes")
    @PermitAll
    public PaginatedResponse<HostType> listHostTypes(@Parameter(hidden = true)
                                                     @PageableDefault(size = Integer.MAX_VALUE, sort = "id",
                                                             direction = Sort.Direction.DESC) Pageable pageable) {
        return ResponseBuilder.paginated(hostTypeService.findAll(pageable));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "添加一个机型", description = "访问权限：'HOST:CREATE'")
    @PostMapping(value = "/compute/hostTypes")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public SuccessResponse<HostType> createHostType(@Valid @RequestBody CreateHostTypeRequest hostTypeRequest) {
        return ResponseBuilder.single(hostTypeService.createHostType(hostTypeRequest));
    }

    /**
     * A digit-only id in the path is passed to hostTypeService.findHostType. Conversion to long
     * rejects values beyond Long.MAX_VALUE before this runs.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取指定机型详情", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hostTypes/{id:[\\d]+}")
    @PermitAll
    public SuccessResponse<HostType> getHostType(@PathVariable long id) {
        return ResponseBuilder.single(hostTypeService.findHostType(id));
    }

    /**
     * The boxed Long id is always non-null here, because the digit-only path pattern must match
     * for this handler to be chosen.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除指定机型（没有下属主机的空机型才可被删除）", description = "访问权限：'HOST:DELETE'")
    @DeleteMapping(value = "/compute/hostTypes/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public NoDataResponse deleteHostType(@PathVariable Long id) {
        hostTypeService.deleteHostType(id);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "修改机型", description = "访问权限：'HOST:UPDATE'")
    @PutMapping(value = "/compute/hostTypes/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public SuccessResponse<HostType> updateHostType(@PathVariable long id,
                                                    @Valid @RequestBody UpdateHostTypeRequest request) {
        return ResponseBuilder.single(hostTypeService.updateHostType(id, request));
    }

    /**
     * Every filter is optional, and repeated query parameters collect into the list. With
     * ?status=ONLINE&status=OFFLINE&regionId=3, statusList holds two values, regionIdList holds
     * [3], and every other list and keyword stay null. Paging defaults to one page of all matches
     * by id descending.
     */
    @Published(since = "3.1.2")
    @PagingApiOperation(summary = "获取主机列表", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hosts")
    @InnerEvaluate
    public PaginatedResponse<Host> listHosts(@RequestParam(name = "status", required = false)
                                             List<HostStatus> statusList,
                                             @RequestParam(name = "keyword", required = false)
                                             String keyword,
                                             @RequestParam(name = "includedServiceType",
                                                           required = false)
                                             List<HostServiceType> includedServiceTypeList,
                                             @RequestParam(name = "excludedServiceType",
                                                           required = false)
                                             List<HostServiceType> excludedServiceTypeList,
                                             @RequestParam(name = "idcId", required = false)
                                             List<Long> idcIdList,
                                             @RequestParam(name = "kind", required = false)
                                             List<HostKind> kindList,
                                             @RequestParam(name = "typeId", required = false)
                                             List<Long> typeIdList,
                                             @RequestParam(name = "regionId", required = false)
                                             List<Long> regionIdList,
                                             @RequestParam(name = "tagId", required = false)
                                             List<Long> tagIdList,
                                             @RequestParam(name = "serviceTypeAndId", required = false)
                                             List<String> serviceTypeAndIdList,
                                             @Parameter(hidden = true)
                                             @PageableDefault(size = Integer.MAX_VALUE, sort = "id",
                                                     direction = Sort.Direction.DESC) Pageable pageable) {
        // Query parameter names differ from builder field names in several places. typeId feeds
        // hostTypeIdList, and includedServiceType and excludedServiceType feed
        // includedServiceTypes and excludedServiceTypes. A renamed parameter must be kept in step
        // with this mapping. Absent filters reach the builder as null.
        QueryHostParams params = QueryHostParams.builder()
                .statusList(statusList)
                .keyword(keyword)
                .includedServiceTypes(includedServiceTypeList)
                .excludedServiceTypes(excludedServiceTypeList)
                .idcIdList(idcIdList)
                .kindList(kindList)
                .tagIdList(tagIdList)
                .hostTypeIdList(typeIdList)
                .regionIdList(regionIdList)
                .serviceTypeAndIdList(serviceTypeAndIdList)
                .build();
        // The assembled params and the pageable go to hostService.findAll together, so all
        // filtering and sorting happen in the service layer.
        return ResponseBuilder.paginated(hostService.findAll(params, pageable));
    }

    /**
     * clusterName is a required query parameter, so a request without it is rejected during
     * binding. innerIpAddress is optional and reaches the builder as null when absent.
     */
    @Dedicated(to = DedicatedTo.OBCLOUD)
    @ApiOperation(summary = "查询主机列表", operationId = "findHostByParams", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hosts/findHostByParams")
    @InnerEvaluate
    public IterableResponse<Host> findHostByParams(@RequestParam(name = "clusterName") String clusterName,
                                                   @RequestParam(name = "innerIpAddress", required = false) String innerIpAddress) {
        FindHostParams params = FindHostParams.builder()
                .clusterName(clusterName)
                .innerIpAddress(innerIpAddress)
                .build();
        // The result is wrapped as an iterable rather than a paginated response, so no paging
        // parameters are accepted or reported.
        return ResponseBuilder.iterable(hostService.findHosts(params));
    }

    /**
     * Creates a single host synchronously from the validated body and returns the resulting Host.
     * This differs from batchCreateHost, which returns task instances.
     */
    @ApiOperation(summary = "导入一个新主机", description = "访问权限：'HOST:CREATE'")
    @PostMapping(value = "/compute/hosts/import")
    @PreAuthorize("hasPermit('HOST:CREATE')")
    public SuccessResponse<Host> importHost(@Valid @RequestBody ImportHostRequest importHostRequest) {
        return ResponseBuilder.single(hostService.importHost(importHostRequest));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "批量添加新主机", description = "访问权限：'HOST:CREATE'")
    @PostMapping(value = "/compute/hosts/batchCreate")
    @PreAuthorize("hasPermit('HOST:CREATE')")
    public IterableResponse<TaskInstance> batchCreateHost(@Valid @RequestBody BatchCreateHostRequest hostRequest) {
        // The response lists the TaskInstance objects produced by hostService.batchCreateHost, not
        // Host records. Callers follow those tasks to see the outcome of each host.
        return ResponseBuilder.iterable(hostService.batchCreateHost(hostRequest));
    }

    @ApiOperation(summary = "测试是否对主机某些目录有访问权限", description = "访问权限：'HOST:READ'")
    @PostMapping(value = "/compute/hosts/batchCheckHostDirectoryPermissions")
    @PreAuthorize("hasPermit('HOST:READ')")
    @AuditIgnore
    public SuccessResponse<BatchCheckHostDirectoryResponse> batchCheckHostDirectoryPermissions(
            @Valid @RequestBody BatchCheckHostDirectoryRequest hostRequest) {
        return ResponseBuilder.single(hostService.batchCheckHostDirectoryPermissions(hostRequest));
    }

    @ApiOperation(summary = "测试主机是否有相关用户", description = "访问权限：'HOST:READ'")
    @PostMapping(value = "/compute/hosts/batchCheckHostUserExists")
    @PreAuthorize("hasPermit('HOST:READ')")
    @AuditIgnore
    public SuccessResponse<BatchCheckHostUserExistsResponse> batchCheckHostUserExists(
            @Valid @RequestBody BatchCheckHostUserExistsRequest hostRequest) {
        return ResponseBuilder.single(hostService.batchCheckHostUserExists(hostRequest));
    }

    @ApiOperation(summary = "批量测试主机的某些端口是否已被占用", description = "访问权限：'HOST:READ'")
    @PostMapping(value = "/compute/hosts/batchCheckPortOccupied")
    @PreAuthorize("hasPermit('HOST:READ')")
    @AuditIgnore
    public IterableResponse<CheckHostPortOccupiedResult> batchCheckPortOccupied(
            @Valid @RequestBody BatchCheckPortOccupiedRequest request) {
        // Per-host port results come back as an iterable of CheckHostPortOccupiedResult, one entry
        // for each item the service returns.
        return ResponseBuilder.iterable(hostService.batchCheckPortOccupied(request));
    }

    /**
     * The permission expression passes #id, the host id path variable, to hasPermit, so access is
     * checked against this specific host rather than hosts in general.
     */
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/tryConnect", produces = MediaType.APPLICATION_JSON_VALUE)
    @AuditIgnore
    @PreAuthorize("hasPermit('HOST:READ', #id)")
    public SuccessResponse<HostConnectResult> tryConnectHost(@PathVariable long id) {
        // HostDiagnoseService is fetched from the container on every call through
        // BeanUtils.getBean, instead of being held in an injected field like the other services.
        HostDiagnoseService hostDiagnoseService = BeanUtils.getBean(HostDiagnoseService.class);
        return ResponseBuilder.single(hostDiagnoseService.tryConnect(id));
    }

    /**
     * Host-scoped writes pass #id to hasPermit. The SpEL reference resolves by parameter name, so
     * renaming the id parameter would break the expression.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "更新主机", description = "访问权限：'HOST:UPDATE'")
    @PutMapping(value = "/compute/hosts/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE', #id)")
    public SuccessResponse<Host> updateHost(@PathVariable long id, @Valid @RequestBody UpdateHostRequest request) {
        return ResponseBuilder.single(hostService.updateHost(id, request));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取指定主机信息", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hosts/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:READ', #id)")
    public SuccessResponse<Host> getHost(@PathVariable long id) {
        return ResponseBuilder.single(hostService.findHost(id));
    }

    @ApiOperation(summary = "获取指定主机信息", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hosts/getByUk")
    @PreAuthorize("hasPermit('HOST:READ')")
    public SuccessResponse<Host> getHostByUk(@RequestParam("vpcName") String vpcName,
                                             @RequestParam("ipAddress") String ipAddress,
                                             @RequestParam("sshPort") Integer sshPort) {
        Optional<Host> optional = hostService.findByVpcAndIpAddressAndSshPort(vpcName, ipAddress, sshPort);
        // When no host matches, the Optional is unwrapped to null and handed to
        // ResponseBuilder.single. This method produces a success response built from null, not a
        // not-found error.
        return ResponseBuilder.single(optional.orElse(null));
    }

    @ApiOperation(summary = "获取远端主机信息", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hosts/{id:[\\d]+}/remoteHostInfo")
    @PreAuthorize("hasPermit('HOST:READ', #id)")
    public SuccessResponse<RemoteHostInfo> getRemoteHostInfo(@PathVariable long id) {
        return ResponseBuilder.single(hostService.findRemoteHostInfo(id));
    }

    /**
     * forceDelete defaults to false when omitted, so a plain DELETE never requests forced removal.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除指定主机（在线和删除中的主机不能被删除）", description = "访问权限：'HOST:DELETE'")
    @DeleteMapping("/compute/hosts/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:DELETE', #id)")
    public NoDataResponse deleteHost(@PathVariable long id,
                                     @RequestParam(name = "forceDelete", required = false, defaultValue = "false")
                                     Boolean forceDelete) {
        // The third argument to deleteHost is fixed at true for every call made from this
        // endpoint. Only forceDelete varies with the request.
        hostService.deleteHost(id, forceDelete, true);
        return ResponseBuilder.noData();
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "批量删除指定主机（在线和删除中的主机不能被删除）", description = "访问权限：'HOST:DELETE'")
    @PostMapping("/compute/hosts/batchDelete")
    @InnerEvaluate
    public IterableResponse<TaskInstance> batchDeleteHost(@Valid @RequestBody BatchDeleteHostRequest request) {
        return ResponseBuilder.iterable(hostService.batchDeleteHost(request));
    }

    /**
     * Paging is not involved. The IDC statistics are returned as a single iterable from
     * computeStatsService.hostByIdc.
     */
    @ApiOperation(summary = "主机按照IDC维度统计", operationId = "statsHostByIdc", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/stats/hostByIdc")
    @PreAuthorize("hasPermit('HOST:READ')")
    public IterableResponse<HostIdcStats> hostStatsByIdc(
            @Parameter(hidden = true) @SortDefault(value = "obServerCount", direction = Sort.Direction.DESC)
            Sort sort) {
        return ResponseBuilder.iterable(computeStatsService.hostByIdc());
    }

    /**
     * Creating a VPC requires the HOST:UPDATE permit, the same permit used for the other resource
     * writes in this class.
     */
    @ApiOperation(summary = "添加新VPC", description = "访问权限：'HOST:CREATE'")
    @PostMapping(value = "/compute/vpcs")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public SuccessResponse<Vpc> createVpc(@Valid @RequestBody CreateVpcRequest request) {
        return ResponseBuilder.single(vpcService.createVpc(request));
    }

    /**
     * keyword is optional and passed as null when absent. Paging defaults to all VPCs in one page
     * ordered by id descending.
     */
    @ApiOperation(summary = "查询VPC列表", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/vpcs")
    @PermitAll
    public PaginatedResponse<Vpc> listVpcs(@RequestParam(name = "keyword", required = false) String keyword,
                                           @Parameter(hidden = true)
                                           @PageableDefault(size = Integer.MAX_VALUE, sort = "id",
                                                   direction = Sort.Direction.DESC) Pageable pageable) {
        return ResponseBuilder.paginated(vpcService.listVpcs(keyword, pageable));
    }

    @ApiOperation(summary = "更新VPC信息", description = "访问权限：'HOST:UPDATE'")
    @PutMapping(value = "/compute/vpcs/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public SuccessResponse<Vpc> updateVpc(@PathVariable("id") Long id, @RequestBody UpdateVpcRequest request) {
        return ResponseBuilder.single(vpcService.updateVpc(id, request));
    }

    @ApiOperation(summary = "根据Id删除VPC", description = "访问权限：'HOST:DELETE'")
    @DeleteMapping(value = "/compute/vpcs/{id:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:UPDATE')")
    public NoDataResponse deleteVpcById(@PathVariable("id") Long id) {
        vpcService.deleteVpcById(id);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "根据Id查询VPC信息", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/vpcs/{id:[\\d]+}")
    @PermitAll
    public SuccessResponse<Vpc> getVpcById(@PathVariable("id") Long id) {
        return ResponseBuilder.single(vpcService.findVpcById(id));
    }

    /**
     * The lookup is by unique name. A missing VPC becomes a success response wrapping null through
     * orElse(null), mirroring getHostByUk.
     */
    @ApiOperation(summary = "根据VPC名查询VPC", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/vpcs/getByUk")
    @PermitAll
    public SuccessResponse<Vpc> getVpcByUk(@RequestParam("name") String name) {
        return ResponseBuilder.single(vpcService.getVpcByName(name).orElse(null));
    }

    /**
     * The host id is checked against the HOST:READ permit through #id before the query runs. The
     * validated body carries the query criteria.
     */
    @ApiOperation(summary = "查询日志", description = "访问权限：'HOST:READ'")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/logs/query")
    @PreAuthorize("hasPermit('HOST:READ', #id)")
    @AuditIgnore
    public SuccessResponse<QueryLogResult> queryLog(@Parameter(description = "主机 id") @PathVariable Long id,
            @Valid @RequestBody QueryLogRequest queryLogRequest) throws Exception {
        // Only two failure paths are handled here. A ProcessingException whose cause is a
        // SocketTimeoutException is converted to a timeout error code. Every other exception is
        // logged and rethrown unchanged.
        try {
            SuccessResponse<QueryLogResult> queryLogResult =
                    ResponseBuilder.single(queryLogService.queryLog(id, queryLogRequest));
            return queryLogResult;
        } catch (ProcessingException e) {
            // Only a timeout cause triggers translation. A ProcessingException with any other
            // cause, including a null cause, falls through to the plain rethrow below.
            if (e.getCause() instanceof SocketTimeoutException) {
                log.error("call queryLog api got SocketTimeoutException", e);
                // The original exception is kept as the cause, and
                // COMPUTE_HOST_AGENT_QUERY_LOG_TIMEOUT gives callers a specific error code instead
                // of a generic processing failure.
                throw new UnexpectedException(e, ErrorCodes.COMPUTE_HOST_AGENT_QUERY_LOG_TIMEOUT);
            }
            // An exception thrown inside one catch clause is not caught by a sibling catch of the
            // same try. This rethrow, and the UnexpectedException above, therefore skip the
            // Throwable branch and are not logged a second time.
            throw e;
        } catch (Throwable e) {
            log.error("call queryLog api got unknown exception", e);
            // Java's precise rethrow lets this Throwable be rethrown under the method's throws
            // Exception clause, because the try body can only throw unchecked exceptions or
            // Exception.
            throw e;
        }
    }

    /**
     * The request body carries the host ids and the download options. The service builds a single
     * Resource that is streamed back as the file.
     */
    @ApiOperation(summary = "下载全部日志", description = "访问权限：'HOST:READ'")
    @PostMapping(value = "/compute/hosts/logs/downloadAll")
    @PreAuthorize("hasPermit('HOST:READ')")
    @AuditIgnore
    public ResponseEntity<Resource> downloadAllLog(@RequestBody DownloadAllLogRequest downloadAllLogReq)
            throws IOException {
        // getHostIds() is passed as its own argument and also still travels inside the full
        // request object given to downloadLog.
        Resource resource = queryLogService.downloadLog(downloadAllLogReq.getHostIds(), downloadAllLogReq);
        // The octet-stream content type and the attachment disposition make clients save the body
        // as a file. The quoted filename is whatever the Resource reports from getFilename().
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }

    /**
     * Starts a system check on one host and returns its TaskInstance. The report is read later
     * through getCheckSystemInfoReport.
     */
    @ApiOperation(summary = "检查远端主机装机情况", description = "访问权限：'HOST:READ'")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/checkSystemInfo")
    @PreAuthorize("hasPermit('HOST:READ', #id)")
    @AuditIgnore
    public SuccessResponse<TaskInstance> checkSystemInfo(@Parameter(description = "主机 id") @PathVariable Long id,
            @RequestBody CheckSystemInfoRequest req) {
        // The condition given to the guard is true only when productTypes has at least one
        // element. CollectionUtils.isEmpty counts null as empty, so a missing field and an empty
        // array are treated alike. This check precedes ProductType.fromValues.
        ExceptionUtils.illegalArgs(!CollectionUtils.isEmpty(req.getProductTypes()), "productTypes is invalid");
        return ResponseBuilder.single(
                systemCheckerService.checkSystemInfo(id, ProductType.fromValues(req.getProductTypes())));
    }

    /**
     * Repair takes no body and no product types. It only needs the host id, and it returns the
     * TaskInstance started by systemCheckerService.repairSystem.
     */
    @ApiOperation(summary = "修复远端主机装机情况", description = "访问权限：'HOST:UPDATE'")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/repairSystemInfo")
    @PreAuthorize("hasPermit('HOST:UPDATE', #id)")
    public SuccessResponse<TaskInstance> repairSystemInfo(@Parameter(description = "主机 id") @PathVariable Long id) {
        return ResponseBuilder.single(systemCheckerService.repairSystem(id));
    }

    /**
     * Although the summary text mentions HOST:READ, the expression evaluated for this host is
     * HOST:UPDATE, since the call can also repair.
     */
    @ApiOperation(summary = "检查并修复远端主机装机情况", description = "访问权限：'HOST:READ'")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/checkAndRepairSystemInfo")
    @PreAuthorize("hasPermit('HOST:UPDATE', #id)")
    public SuccessResponse<TaskInstance> checkAndRepairSystemInfo(
            @Parameter(description = "主机 id") @PathVariable Long id, @RequestBody CheckSystemInfoRequest req) {
        // The same non-empty productTypes guard as checkSystemInfo runs before the values are
        // converted and passed to checkAndRepairSystemInfo.
        ExceptionUtils.illegalArgs(!CollectionUtils.isEmpty(req.getProductTypes()), "productTypes is invalid");
        return ResponseBuilder.single(
                systemCheckerService.checkAndRepairSystemInfo(id, ProductType.fromValues(req.getProductTypes())));
    }

    /**
     * Reads the stored report for the host. It pairs with checkSystemInfo, which creates the task
     * whose outcome this returns.
     */
    @ApiOperation(summary = "获取检查远端主机装机情况", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hosts/{id:[\\d]+}/checkSystemInfoReport")
    @PreAuthorize("hasPermit('HOST:READ', #id)")
    public SuccessResponse<CheckSystemInfoReport> getCheckSystemInfoReport(
            @Parameter(description = "主机 id") @PathVariable Long id) {
        return ResponseBuilder.single(systemCheckerService.getCheckSystemInfoReport(id));
    }

    /**
     * Reads the stored repair report for the host, which pairs with the repairSystemInfo and
     * checkAndRepairSystemInfo tasks.
     */
    @ApiOperation(summary = "获取远端主机装机情况修复报告", description = "访问权限：'HOST:READ'")
    @GetMapping(value = "/compute/hosts/{id:[\\d]+}/repairSystemInfoReport")
    @PreAuthorize("hasPermit('HOST:READ', #id)")
    public SuccessResponse<RepairSystemInfoReport> getRepairSystemInfoReport(
            @Parameter(description = "主机 id") @PathVariable Long id) {
        return ResponseBuilder.single(systemCheckerService.getRepairSystemInfoReport(id));
    }

    /**
     * Marks the host's system check as ignored through systemCheckerService.ignoreSystemChecker
     * and returns no data. The service call must finish without throwing for the empty success to
     * be sent.
     */
    @ApiOperation(summary = "忽略检查远端主机装机情况", description = "访问权限：'HOST:READ'")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/ignoreSystemInfoCheck")
    @PreAuthorize("hasPermit('HOST:UPDATE', #id)")
    public NoDataResponse ignoreSystemInfoCheck(@Parameter(description = "主机 id") @PathVariable Long id) {
        systemCheckerService.ignoreSystemChecker(id);
        return ResponseBuilder.noData();
    }

    /**
     * Stop and start both require HOST:UPDATE on the specific host. Each returns the Host as the
     * service reports it after the operation.
     */
    @ApiOperation(summary = "停止主机", description = "访问权限：'HOST:UPDATE'")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/stop")
    @PreAuthorize("hasPermit('HOST:UPDATE', #id)")
    public SuccessResponse<Host> stopHost(@PathVariable long id) {
        return ResponseBuilder.single(hostService.stopHost(id));
    }

    @ApiOperation(summary = "启动主机", description = "访问权限：'HOST:UPDATE'")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/start")
    @PreAuthorize("hasPermit('HOST:UPDATE', #id)")
    public SuccessResponse<Host> startHost(@PathVariable long id) {
        return ResponseBuilder.single(hostService.startHost(id));
    }

    @Deprecated
    @ApiOperation(summary = "自动升级主机 ocp-agent 到最新版本", operationId = "autoReinstallAgent", description = "访问权限：'HOST:UPDATE'")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/autoReinstallAgent")
    @PreAuthorize("hasPermit('HOST:UPDATE', #id)")
    public SuccessResponse<TaskInstance> autoReInstallHostAgent(
            @Parameter(description = "主机 id") @PathVariable Long id) {
        TaskInstance taskInstance = hostAgentOperationService.autoReinstallHostAgentWithSystem(id);
        return ResponseBuilder.single(taskInstance);
    }

    /**
     * The body is a bare JSON array of ResourceTagRequest entries rather than a wrapper object.
     * The service applies the bind or unbind changes for this host and returns the updated Host.
     */
    @ApiOperation(summary = "为主机绑定/解绑指定标签集合", description = "为主机绑定/解绑指定标签集合")
    @PostMapping(value = "/compute/hosts/{id:[\\d]+}/tagResource")
    @PreAuthorize("hasPermit('HOST:UPDATE', #id)")
    public SuccessResponse<Host> tagResource(
            @Parameter(description = "主机 id") @PathVariable Long id,
            @Parameter(description = "标签关系集合") @RequestBody List<ResourceTagRequest> requests) {
        Host host = hostService.tagResource(id, requests);
        return ResponseBuilder.single(host);
    }

    /**
     * Runs only the optional Apsara-specific check against the inner IP addresses listed in the
     * validated request.
     */
    @PostMapping(value = "/compute/hosts/preCreateCheck")
    @PreAuthorize("hasPermit('HOST:READ')")
    @AuditIgnore
    public IterableResponse<PreCreateHostCheckResult> preCreateHostCheck(
            @Valid @RequestBody PreCreateHostCheckRequest checkRequest) {
        List<String> ipAddressList = checkRequest.getInnerIpAddressList();
        // apsaraHostCheck is null when no ApsaraHostCheckService bean exists, because the field is
        // injected with required=false. In that case no check runs.
        if (apsaraHostCheck != null) {
            return ResponseBuilder.iterable(apsaraHostCheck.resultHost(ipAddressList));
        }
        // Without the optional checker, the response is an empty iterable, so callers see zero
        // check results rather than an error.
        return ResponseBuilder.iterable(new ArrayList<>());
    }
}
