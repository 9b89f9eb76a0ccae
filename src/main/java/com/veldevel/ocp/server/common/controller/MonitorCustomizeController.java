/*
 * Serves the /api/v2/monitor endpoints for user-defined monitoring: collect items, the metric
 * items built on them, and visualizations (charts). Each handler either turns query parameters
 * into a builder-made param object or passes a JSON body on. It then calls one of three monitor
 * services and wraps the result with ResponseBuilder as a paginated, iterable, single or empty
 * response. Every GET endpoint is marked @PermitAll, while every create, update and delete is
 * marked @Admin. The class is annotated for auditing under MONITOR_CUSTOMIZE_MANAGEMENT and holds
 * no state beyond its injected services.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.property.HostAgentConfig;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.monitor.MonitorCollectItemService;
import com.veldevel.ocp.monitor.MonitorMetricItemService;
import com.veldevel.ocp.monitor.MonitorVisualizationService;
import com.veldevel.ocp.monitor.model.CheckMetricItemExprResult;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItem;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItemDetail;
import com.veldevel.ocp.monitor.model.metric.MonitorMetricItem;
import com.veldevel.ocp.monitor.model.metric.MonitorVisualization;
import com.veldevel.ocp.monitor.param.CreateMetricItemParam;
import com.veldevel.ocp.monitor.param.CreateSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.DeleteSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.MonitorVisualizationParam;
import com.veldevel.ocp.monitor.param.QueryCollectItemsParam;
import com.veldevel.ocp.monitor.param.QueryMetricItemsParam;
import com.veldevel.ocp.monitor.param.QueryMonitorVisualizationsParam;
import com.veldevel.ocp.monitor.param.UpdateMetricItemParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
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

@RestController
@RequestMapping("/api/v2")
@Tag(name = "Monitoring Customize Service", description = "OCP 监控自定义服务")
@Slf4j
@AuditResource(eventType = EventType.MONITOR_CUSTOMIZE_MANAGEMENT)
public class MonitorCustomizeController {

    /**
     * Backs the collect-item query, detail, create and delete endpoints.
     */
    @Autowired
    private MonitorCollectItemService monitorCollectItemService;

    /**
     * Backs metric-item queries, expression templates, expression and relation checks, and
     * metric-item create, update and delete.
     */
    @Autowired
    private MonitorMetricItemService monitorMetricItemService;

    /**
     * Backs the visualization query, create, update and delete endpoints.
     */
    @Autowired
    private MonitorVisualizationService monitorVisualizationService;

    /**
     * All filters are optional. List filters accept repeated or comma-separated values, so
     * feature=GAUGE&feature=COUNTER and feature=GAUGE,COUNTER bind the same two-element list. An
     * unknown enum name fails conversion with a bad request. Unless the caller sends paging
     * parameters, the default asks for one page of Integer.MAX_VALUE rows sorted by id ascending,
     * which in practice returns every match.
     */
    @ApiOperation(summary = "获取监控采集项数据", description = "获取监控采集项数据")
    @GetMapping(value = "/monitor/collectItems", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public PaginatedResponse<MonitorCollectItem> queryMonitorCollectItems(
            @Parameter(description = "采集项名称") @Valid @RequestParam(value = "name", required = false) String name,
            @Parameter(description = "采集项特征, GAUGE/COUNTER") @Valid @RequestParam(
                    value = "feature", required = false) List<CollectItemFeature> featureList,
            @Parameter(description = "监控指标维度, HOST/OCEANBASE/OBPROXY") @Valid @RequestParam(
                    value = "dimension", required = false) List<MonitorItemDimension> dimensionList,
            @Parameter(description = "监控项类型") @Valid @RequestParam(value = "type",
                    required = false) List<MonitorItemType> typeList,
            @Parameter(description = "采集间隔") @Valid @RequestParam(value = "collectInterval",
                    required = false) List<CollectInterval> collectIntervalList,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id",
                    direction = Sort.Direction.ASC) Pageable pageable) {

        // Absent filters reach the builder as null; how a null or empty list is treated is left to
        // the service.
        QueryCollectItemsParam param = QueryCollectItemsParam.builder()
                .name(name)
                .featureList(featureList)
                .dimensionList(dimensionList)
                .typeList(typeList)
                .collectIntervalList(collectIntervalList)
                .build();
        return ResponseBuilder.paginated(
                monitorCollectItemService.queryMonitorCollectItems(param, pageable));
    }

    /**
     * The name is required here, unlike on the list endpoint, and the details come back as a plain
     * iterable without paging.
     */
    @ApiOperation(summary = "获取监控采集项详情", description = "获取监控采集项详情")
    @GetMapping(value = "/monitor/collectItems/detail", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public IterableResponse<MonitorCollectItemDetail> queryMonitorCollectItemDetails(
            @Parameter(description = "采集项名称", required = true) @Valid @RequestParam("name") String name) {

        return ResponseBuilder.iterable(monitorCollectItemService.queryMonitorCollectItemDetails(name));
    }

    /**
     * The relative path joins the class prefix, so this is POST /api/v2/monitor/collectItems,
     * beside the GET. The response holds the HostAgentConfig the service returns, not the created
     * collect item.
     */
    @Published(since = "4.2.1")
    @ApiOperation(summary = "创建sql类型监控采集项", description = "创建sql类型监控采集项")
    @PostMapping(value = "monitor/collectItems", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType
            .APPLICATION_JSON_VALUE)
    @Admin
    public SuccessResponse<HostAgentConfig> createMonitorCollectItems(
            @Parameter(description = "创建采集项传参", required = true) @Valid @RequestBody CreateSqlCollectItemParam param) {
        return ResponseBuilder.single(monitorCollectItemService.createMonitorCollectItems(param));
    }

    /**
     * The deletion criteria come from a JSON body on a DELETE request. The body is required by
     * default, so a request without one is rejected before the service is called.
     */
    @ApiOperation(summary = "删除监控采集项", description = "删除监控采集项")
    @DeleteMapping("/monitor/collectItems")
    @Admin
    public NoDataResponse deleteMonitorCollectItems(
            @Parameter(description = "删除采集项传参") @Valid @RequestBody DeleteSqlCollectItemParam param) {
        monitorCollectItemService.deleteMonitorCollectItems(param);
        return ResponseBuilder.noData();
    }

    /**
     * Unlike the collect-item query, type is a single value rather than a list. By default the
     * whole result is ordered by gmtModified descending, so the most recently changed items come
     * first.
     */
    @ApiOperation(summary = "获取监控指标项数据", description = "获取监控指标项数据")
    @GetMapping(value = "/monitor/metricItems", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public PaginatedResponse<MonitorMetricItem> queryMonitorMetricItems(
            @Parameter(description = "指标项名称") @Valid @RequestParam(value = "metric", required = false) String metric,
            @Parameter(description = "指标项创建模式") @Valid @RequestParam(
                    value = "exprMode", required = false) List<MetricItemExprMode> exprModeList,
            @Parameter(description = "监控项类型") @Valid @RequestParam(value = "type",
                    required = false) MonitorItemType type,
            @Parameter(description = "监控指标维度, HOST/OCEANBASE/OBPROXY") @Valid @RequestParam(
                    value = "dimension", required = false) List<MonitorItemDimension> dimensionList,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "gmtModified",
                    direction = Sort.Direction.DESC) Pageable pageable) {

        QueryMetricItemsParam param = QueryMetricItemsParam.builder()
                .metric(metric)
                .exprModeList(exprModeList)
                .dimensionList(dimensionList)
                .type(type)
                .build();
        return ResponseBuilder.paginated(
                monitorMetricItemService.queryMonitorMetricItems(param, pageable));
    }

    /**
     * Both parameters are required, feature included, and feature must be a valid
     * CollectItemFeature name. The templates come back as plain strings.
     */
    @ApiOperation(summary = "根据采集项获取监控指标项表达式模板", description = "根据采集项获取监控指标项表达式模板")
    @GetMapping(value = "/monitor/exprTemplates", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public IterableResponse<String> queryMonitorExprTemplates(
            @Parameter(description = "采集项名称", required = true) @Valid @RequestParam("collectItem") String collectItem,
            @Parameter(description = "feature") @Valid @RequestParam("feature") CollectItemFeature feature) {

        return ResponseBuilder.iterable(
                monitorMetricItemService.queryMonitorExprTemplates(collectItem, feature));
    }

    @ApiOperation(summary = "校验监控指标项表达式", description = "校验监控指标项表达式")
    @GetMapping(value = "/monitor/metricItems/checkExpr", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public SuccessResponse<CheckMetricItemExprResult> checkMetricExpr(
            @Parameter(description = "监控指标项表达式") @Valid @RequestParam("expr") String expr) {
        // A present but blank parameter such as expr= arrives as "", which passes Spring's
        // required check but fails here with an IllegalArgumentException. A whitespace-only value
        // such as " " is not empty, so it still reaches the service.
        Validate.isTrue(StringUtils.isNotEmpty(expr), "Metric expression can not be empty");
        return ResponseBuilder.single(monitorMetricItemService.checkMetricExpr(expr));
    }

    @ApiOperation(summary = "校验指标项关联", description = "校验指标项关联")
    @GetMapping(value = "/monitor/metricItems/relate", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public SuccessResponse<CheckMetricItemRelationResult> checkMetricItemRelations(
            @Parameter(description = "监控指标项") @Valid @RequestParam("metric") String metric) {
        // The same guard as the expression check: metric= yields "" and is rejected here, while
        // non-empty text of any kind is passed on.
        Validate.isTrue(StringUtils.isNotEmpty(metric), "Metric can not be empty");
        return ResponseBuilder.single(monitorMetricItemService.checkMetricItemRelations(metric));
    }

    /**
     * The body is validated and handed to the service, and the metric item the service returns is
     * sent back as a single response.
     */
    @ApiOperation(summary = "创建监控指标项", description = "创建监控指标项")
    @PostMapping(value = "/monitor/metricItems", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public SuccessResponse<MonitorMetricItem> createMonitorMetricItems(
            @Parameter(description = "创建指标项传参") @Valid @RequestBody CreateMetricItemParam param) {
        return ResponseBuilder.single(monitorMetricItemService.createMetricItem(param));
    }

    /**
     * Uses the same path as create but with PUT. The item to change is identified from the body
     * contents, since there is no path variable.
     */
    @ApiOperation(summary = "修改监控指标项", description = "修改监控指标项")
    @PutMapping(value = "/monitor/metricItems", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public SuccessResponse<MonitorMetricItem> updateMonitorMetricItems(
            @Parameter(description = "修改指标项传参") @Valid @RequestBody UpdateMetricItemParam param) {
        return ResponseBuilder.single(monitorMetricItemService.updateMetricItem(param));
    }

    /**
     * Unlike the collect-item delete, the target here is a single metric name taken from a
     * required query parameter, not a JSON body.
     */
    @ApiOperation(summary = "删除监控指标项", description = "删除监控指标项")
    @DeleteMapping("/monitor/metricItems")
    @Admin
    public NoDataResponse deleteMonitorMetricItems(
            @Parameter(description = "指标项名称") @Valid @RequestParam("metric") String metric) {
        monitorMetricItemService.deleteByMetric(metric);
        return ResponseBuilder.noData();
    }

    /**
     * The location filter is a free string rather than an enum. The default paging returns all
     * matches, most recently modified first, as for metric items.
     */
    @ApiOperation(summary = "获取监控图表", description = "获取监控图表")
    @GetMapping(value = "/monitor/visualizations", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public PaginatedResponse<MonitorVisualization> queryMonitorVisualizations(
            @Parameter(description = "监控图标名称") @Valid @RequestParam(value = "name", required = false) String name,
            @Parameter(description = "监控图表位置") @Valid @RequestParam(
                    value = "location", required = false) String location,
            @Parameter(description = "监控项类型") @Valid @RequestParam(value = "type",
                    required = false) MonitorItemType type,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "gmtModified",
                    direction = Sort.Direction.DESC) Pageable pageable) {

        QueryMonitorVisualizationsParam param = QueryMonitorVisualizationsParam.builder()
                .name(name)
                .location(location)
                .type(type)
                .build();
        return ResponseBuilder.paginated(
                monitorVisualizationService.queryMonitorVisualizations(param, pageable));
    }

    /**
     * Create and update take the same MonitorVisualizationParam type, so the service decides how
     * the body is used for each.
     */
    @ApiOperation(summary = "创建监控图表", description = "创建监控图表")
    @PostMapping(value = "/monitor/visualizations", produces = MediaType.APPLICATION_JSON_VALUE, consumes =
            MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public SuccessResponse<MonitorVisualization> createMonitorVisualizations(
            @Parameter(description = "创建监控图表传参", required = true) @Valid @RequestBody MonitorVisualizationParam param) {
        return ResponseBuilder.single(monitorVisualizationService.createMonitorVisualization(param));
    }

    /**
     * The visualization to update is identified only through the body, because this mapping has no
     * id in the path.
     */
    @ApiOperation(summary = "更新监控图表", description = "更新监控图表")
    @PutMapping(value = "/monitor/visualizations", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public SuccessResponse<MonitorVisualization> updateMonitorVisualizations(
            @Parameter(description = "更新监控图表传参", required = true) @Valid @RequestBody MonitorVisualizationParam param) {
        return ResponseBuilder.single(monitorVisualizationService.updateMonitorVisualization(param));
    }

    /**
     * The id segment must be all digits: /monitor/visualizations/42 matches, while
     * /monitor/visualizations/abc matches no mapping here. The id binds to Long, so a digit string
     * beyond Long's range still fails conversion.
     */
    @ApiOperation(summary = "删除监控图表", description = "删除监控图表")
    @DeleteMapping("/monitor/visualizations/{id:[\\d]+}")
    @Admin
    public NoDataResponse deleteMonitorVisualizations(
            @Parameter(description = "监控图表 id") @PathVariable Long id) {
        monitorVisualizationService.deleteMonitorVisualizations(id);
        return ResponseBuilder.noData();
    }

}
