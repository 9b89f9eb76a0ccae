/*
 * Serves read-only HTTP endpoints for a cluster's system events: a filtered, paged event listing
 * and the metadata that describes those events. Both handlers check CLUSTER:READ on the path id,
 * then hand the request straight to ClusterSystemEventService and wrap the reply through
 * ResponseBuilder.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.cluster.ClusterSystemEventService;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEventMeta;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Cluster System Event", description = "OceanBase 集群系统事件")
@AuditIgnore
public class ObClusterEventController {

    /**
     * Sole dependency; both endpoints delegate to it.
     */
    @Autowired
    private ClusterSystemEventService clusterSystemEventService;

    /**
     * Unlike the config controller, {id} has no digits-only pattern here, so a non-numeric id
     * reaches Spring's Long conversion and is rejected as a bad request.
     */
    @PagingApiOperation(summary = "获取OB集群系统事件", description = "访问权限：'CLUSTER:READ', #id")
    @GetMapping("/ob/clusters/{id}/events")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<ClusterSystemEvent> listObClusterEvents(
            @PathVariable(value = "id") Long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "module", required = false) List<String> modules,
            @RequestParam(value = "event", required = false) List<String> events,
            @Parameter(hidden = true)
            @PageableDefault(size = Integer.MAX_VALUE, sort = "timestamp", direction = Sort.Direction.DESC) Pageable pageable) {
        // Without paging parameters the default asks for one page of up to Integer.MAX_VALUE
        // events, newest first by timestamp. The time bounds and the module and event lists are
        // optional and reach the service as null when omitted.
        return ResponseBuilder.paginated(clusterSystemEventService.findSystemEvents(id, startTime, endTime, modules,
                events, pageable));
    }

    /**
     * Returns the metadata the client can use to build the module and event filters for the
     * listing above.
     */
    @ApiOperation(summary = "获取OB集群系统事件元信息", description = "访问权限：'CLUSTER:READ', #id")
    @GetMapping("/ob/clusters/{id}/eventMeta")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterSystemEventMeta> listObClusterEventMeta(@PathVariable(value = "id") Long id) {
        // Only the cluster id is passed; the service decides what metadata belongs to it.
        return ResponseBuilder.single(clusterSystemEventService.findSystemEventMeta(id));
    }

}
