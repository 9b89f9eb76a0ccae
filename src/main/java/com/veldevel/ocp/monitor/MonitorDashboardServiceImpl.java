/*
 * Keeps monitor dashboards in the metadb and turns them into models and export files, and files
 * back into dashboards. Create and update both go through save, which checks the param against the
 * metric items and stores the panels as a JSON string; toModel parses that string again on every
 * read. The order field comes from the row count on create, and delete and move rewrite it by
 * listing the dashboards by order and saving them numbered from zero. Import parses the file,
 * converts a Grafana model in fromGrafana, then calls create.
 */
package com.veldevel.ocp.monitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorDashboardEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorDashboardRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.model.dashboard.DashboardMetricMeta;
import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard;
import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard.Panel;
import com.veldevel.ocp.monitor.param.MonitorDashboardParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/** Dashboards in the metadb, their panels kept as JSON and checked against the metric items; positions stay 0..n-1. */
@Service
@RequiredArgsConstructor
public class MonitorDashboardServiceImpl implements MonitorDashboardService {

    private final MonitorDashboardRepository dashboardRepository;
    private final MonitorMetricItemRepository metricItemRepository;
    /**
     * Writes and reads each entity's panels JSON, builds the export bytes, and parses uploaded
     * files.
     */
    private final ObjectMapper objectMapper;

    @Override
    public List<DashboardMetricMeta> listMetricMetas(MetricScope scope, MetricType type) {
        // The repository takes a collection of scopes, so the single scope is wrapped; BeanUtils
        // copies each property the item and the meta share by name.
        return metricItemRepository.findByScopeInAndMetricType(List.of(scope), type).stream().map(item -> {
            DashboardMetricMeta meta = new DashboardMetricMeta();
            BeanUtils.copyProperties(item, meta);
            return meta;
        }).toList();
    }

    /** Appends the dashboard after the others. */
    @Override
    public MonitorDashboard createMonitorDashboards(MonitorDashboardParam param) {
        MonitorDashboardEntity entity = new MonitorDashboardEntity();
        entity.setUid(UUID.randomUUID().toString());
        // With three dashboards at 0, 1 and 2 the count is 3, so the new one goes last.
        entity.setOrder((int) dashboardRepository.count());
        return save(entity, param);
    }

    @Override
    public MonitorDashboard updateMonitorDashboards(Long id, MonitorDashboardParam param) {
        return save(find(id), param);
    }

    @Override
    public List<MonitorDashboard> queryMonitorDashboards(Pageable pageable) {
        return dashboardRepository.findAll(pageable).map(this::toModel).getContent();
    }

    @Override
    public MonitorDashboard queryMonitorDashboard(Long id) {
        return toModel(find(id));
    }

    /** Deletes the dashboard; the ones after it move up. */
    @Override
    @Transactional
    public void deleteMonitorDashboards(Long id) {
        dashboardRepository.delete(find(id));
        // othersThan drops the deleted id itself, so the result is the same whether or not the
        // deleted row is still read back; with orders 0, 1, 2, 3 and order 1 deleted, the rest
        // become 0, 1, 2.
        renumber(othersThan(id));
    }

    /** Puts the dashboard at newPos (0-based); the others keep their relative order. */
    @Override
    @Transactional
    public MonitorDashboard moveMonitorDashboards(Long id, Integer newPos) {
        MonitorDashboardEntity entity = find(id);
        List<MonitorDashboardEntity> dashboards = othersThan(id);
        // With four dashboards the others are three, so newPos 0 to 3 is accepted, and 3 means
        // last.
        ExceptionUtils.illegalArgs(newPos >= 0 && newPos <= dashboards.size(), "newPos out of 0.." + dashboards.size());
        // Moving D in A0 B1 C2 D3 to 1 gives others A, B, C, then A, D, B, C, renumbered 0 to 3.
        dashboards.add(newPos, entity);
        renumber(dashboards);
        // renumber set the order on this same entity object, so the model shows the new place.
        return toModel(entity);
    }

    /** The program's own file: name, description and panels. */
    @Override
    public Resource exportOcpDashboard(String uid) {
        MonitorDashboardParam file = new MonitorDashboardParam();
        // The copy takes each property the model and the param share by name; importDashboardJson
        // reads such a file back through its name branch.
        BeanUtils.copyProperties(toModel(find(uid)), file);
        return json(file);
    }

    /** A Grafana dashboard model: a time series panel per panel, two a row, a query per metric expression. */
    @Override
    public Resource exportGrafanaDashboard(String uid) {
        MonitorDashboard dashboard = toModel(find(uid));
        // Collectors.toMap without a merge function throws IllegalStateException if two metric
        // items share a metric key.
        Map<String, String> exprs = metricItemRepository.findAll().stream()
                .collect(Collectors.toMap(MonitorMetricItemEntity::getMetric, MonitorMetricItemEntity::getExpr));
        List<Map<String, Object>> panels = new ArrayList<>();
        for (Panel panel : dashboard.getPanels()) {
            int i = panels.size();
            // Panel i is 12 wide and 8 high at x (i % 2) * 12 and y (i / 2) * 8, so i = 3 lands at
            // x 12, y 8. Each metric key becomes a query's refId, and a key with no item gets an
            // empty expression. Map.of throws on a null title, which save's title check keeps out.
            panels.add(Map.of("id", i + 1, "type", "timeseries", "title", panel.getTitle(),
                    "gridPos", Map.of("h", 8, "w", 12, "x", i % 2 * 12, "y", i / 2 * 8),
                    "targets", panel.getMetrics().stream()
                            .map(metric -> Map.of("refId", metric, "expr", exprs.getOrDefault(metric, ""))).toList()));
        }
        return json(Map.of("title", dashboard.getName(), "uid", uid, "schemaVersion", 39, "panels", panels));
    }

    /** Reads a Grafana model (title; targets' expressions mapped back to metric items) or an own file (name). */
    @Override
    public Long importDashboardJson(MultipartFile file) {
        MonitorDashboardParam param = null;
        try {
            JsonNode root = objectMapper.readTree(file.getInputStream());
            // A file that has both title and name is read as a Grafana model.
            if (root.path("panels").isArray() && (root.has("title") || root.has("name"))) {
                param = root.has("title") ? fromGrafana(root) : objectMapper.treeToValue(root,
                        MonitorDashboardParam.class);
            }
        } catch (IOException e) {
            // refused below
        }
        // Unreadable JSON and a failed treeToValue both throw IOException subtypes, so they leave
        // param null and end here.
        ExceptionUtils.illegalArgs(param != null, "not a dashboard file");
        // Going through create gives the imported dashboard a new uid, the last place, and save's
        // checks.
        return createMonitorDashboards(param).getId();
    }

    /** An expression no metric item has stays as it is, so that saving refuses it. */
    private MonitorDashboardParam fromGrafana(JsonNode root) {
        // The map goes from expression back to metric key; when two items share an expression, the
        // one read first wins.
        Map<String, String> metrics = metricItemRepository.findAll().stream().collect(Collectors.toMap(
                MonitorMetricItemEntity::getExpr, MonitorMetricItemEntity::getMetric, (first, second) -> first));
        MonitorDashboardParam param = new MonitorDashboardParam();
        param.setName(root.path("title").asText());
        param.setPanels(new ArrayList<>());
        for (JsonNode panel : root.get("panels")) {
            // findValuesAsText collects every expr field anywhere under targets; a panel without
            // targets gets no metrics, and save then refuses the import.
            param.getPanels().add(new Panel(panel.path("title").asText(), panel.path("targets")
                    .findValuesAsText("expr").stream().map(expr -> metrics.getOrDefault(expr, expr)).toList()));
        }
        return param;
    }

    /** Checks the name and panels (a title, known metric keys) and saves the dashboard. */
    @SneakyThrows
    private MonitorDashboard save(MonitorDashboardEntity entity, MonitorDashboardParam param) {
        // Null panels count as none, so a dashboard with a name and no panels passes.
        List<Panel> panels = param.getPanels() == null ? List.of() : param.getPanels();
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(param.getName()) && panels.stream().allMatch(
                p -> StringUtils.isNotBlank(p.getTitle()) && CollectionUtils.isNotEmpty(p.getMetrics())),
                "a dashboard needs a name, each panel a title and metrics");
        checkMetrics(metricItemRepository, panels.stream().flatMap(p -> p.getMetrics().stream()).toList());
        BeanUtils.copyProperties(param, entity, "panels");
        entity.setPanels(objectMapper.writeValueAsString(panels));
        return toModel(dashboardRepository.save(entity));
    }

    /** Refuses metric keys no metric item has. */
    static void checkMetrics(MonitorMetricItemRepository repository, Collection<String> metrics) {
        // removeAll keeps the given keys that the found items lack, duplicates included: keys a,
        // b, b with only a known give unknown [b, b].
        Collection<String> unknown = CollectionUtils.removeAll(metrics, repository.findByMetricIn(metrics).stream()
                .map(MonitorMetricItemEntity::getMetric).toList());
        ExceptionUtils.illegalArgs(unknown.isEmpty(), "unknown metrics " + unknown);
    }

    private List<MonitorDashboardEntity> othersThan(Long id) {
        List<MonitorDashboardEntity> dashboards = new ArrayList<>(dashboardRepository.findAll(Sort.by("order")));
        dashboards.removeIf(d -> d.getId().equals(id));
        return dashboards;
    }

    private void renumber(List<MonitorDashboardEntity> dashboards) {
        for (int i = 0; i < dashboards.size(); i++) {
            dashboards.get(i).setOrder(i);
        }
        dashboardRepository.saveAll(dashboards);
    }

    private MonitorDashboardEntity find(Object key) {
        // A Long key looks up by id; any other key is cast to String and looked up by uid.
        return (key instanceof Long id ? dashboardRepository.findById(id) : dashboardRepository.findByUid((String) key))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "dashboard " + key));
    }

    @SneakyThrows
    private MonitorDashboard toModel(MonitorDashboardEntity entity) {
        MonitorDashboard dashboard = new MonitorDashboard();
        BeanUtils.copyProperties(entity, dashboard, "panels");
        dashboard.setPanels(List.of(objectMapper.readValue(entity.getPanels(), Panel[].class)));
        return dashboard;
    }

    @SneakyThrows
    private Resource json(Object value) {
        return new ByteArrayResource(objectMapper.writeValueAsBytes(value));
    }
}
