/*
 * Manages monitor collect items. It pages them through a combined filter, reports which fresh
 * metric series an item has produced along with their label keys, and adds or deletes custom SQL
 * items. Each add or delete ends by pushing the full list of SQL items to the agent config of
 * every online host, replacing the collectItems field there. The add returns what was pushed and
 * to which hosts.
 */
package com.veldevel.ocp.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.monitordb.repo.monitor.MetricSampleEntity;
import com.veldevel.ocp.core.monitordb.repo.monitor.MetricSampleRepository;
import com.veldevel.ocp.core.property.HostAgentConfig;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItem;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItemDetail;
import com.veldevel.ocp.monitor.param.CreateSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.DeleteSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.QueryCollectItemsParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.monitor.MonitorItemSpecifications.contains;
import static com.veldevel.ocp.monitor.MonitorItemSpecifications.in;

@Slf4j
@Service
@RequiredArgsConstructor
public class MonitorCollectItemServiceImpl implements MonitorCollectItemService {

    /**
     * A name must look like an identifier: a letter or underscore, then letters, digits or
     * underscores.
     */
    private static final Pattern NAME = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");
    /**
     * Case-insensitive. The text must be one statement that starts with select and whitespace,
     * with no semicolon except an optional final one. "select 1;" matches; "select 1; select 2"
     * does not.
     */
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s[^;]*;?\\s*");

    private final MonitorCollectItemRepository collectItemRepository;
    private final MetricSampleRepository sampleRepository;
    private final HostRepository hostRepository;
    private final HostAgentClient agentClient;
    private final ObjectMapper objectMapper;
    /**
     * Samples older than this many seconds (default 300) are left out of the details.
     */
    @Value("${ocp.monitor.sample.fresh-seconds:300}")
    private long freshSeconds;

    @Override
    public Page<MonitorCollectItem> queryMonitorCollectItems(QueryCollectItemsParam param, Pageable pageable) {
        Specification<MonitorCollectItemEntity> filter = Specification.allOf(contains("name", param.getName()),
                in("feature", param.getFeatureList()), in("dimension", param.getDimensionList()),
                in("type", param.getTypeList()), in("collectInterval", param.getCollectIntervalList()));
        return collectItemRepository.findAll(filter, pageable).map(entity -> {
            MonitorCollectItem item = new MonitorCollectItem();
            // Properties are copied by matching name and type.
            BeanUtils.copyProperties(entity, item);
            return item;
        });
    }

    /** The series name_* among the newest 1000 fresh samples, but those of an item whose name extends this one. */
    @Override
    @SneakyThrows(JsonProcessingException.class)
    public List<MonitorCollectItemDetail> queryMonitorCollectItemDetails(String name) {
        // An unknown name fails with NotFoundException before any sample is read.
        nullSafeGet(name);
        String prefix = name + "_";
        // Example: for item "cpu" with an item "cpu_user" also present, prefix is "cpu_" and
        // others holds "cpu_user_". Series "cpu_user_x" is then skipped, while "cpu_idle" is kept.
        List<String> others = collectItemRepository.findAll().stream().map(item -> item.getName() + "_")
                .filter(other -> other.startsWith(prefix) && !other.equals(prefix)).toList();
        MetricSampleEntity probe = new MetricSampleEntity();
        probe.setSeries(prefix);
        ExampleMatcher matcher = ExampleMatcher.matching().withMatcher("series", m -> m.startsWith());
        // Only the newest 1000 samples whose series starts with the prefix are read, so the
        // freshness and exclusion filters apply within that cap.
        List<MetricSampleEntity> samples = sampleRepository.findBy(Example.of(probe, matcher), query -> query
                .sortBy(Sort.by(Sort.Direction.DESC, "collectTime")).limit(1000).all());
        OffsetDateTime fresh = OffsetDateTime.now().minusSeconds(freshSeconds);
        Map<String, Set<String>> series = new TreeMap<>();
        for (MetricSampleEntity sample : samples) {
            if (sample.getCollectTime().isAfter(fresh) && others.stream().noneMatch(sample.getSeries()::startsWith)) {
                // Each label JSON's field names join the sorted set of its series, and duplicates
                // collapse.
                objectMapper.readTree(sample.getLabels()).fieldNames()
                        .forEachRemaining(series.computeIfAbsent(sample.getSeries(), key -> new TreeSet<>())::add);
            }
        }
        // The TreeMap and TreeSets give series and label keys in sorted order.
        return series.entrySet().stream()
                .map(entry -> new MonitorCollectItemDetail(entry.getKey(), List.copyOf(entry.getValue()))).toList();
    }

    @Override
    public HostAgentConfig createMonitorCollectItems(CreateSqlCollectItemParam param) {
        String name = param.getName();
        illegalArgs(name != null && NAME.matcher(name).matches(), "collect item name " + name);
        // A name already in use is refused rather than overwritten.
        illegalArgs(collectItemRepository.findByName(name).isEmpty(), "collect item " + name + " exists");
        illegalArgs(param.getSql() != null && SELECT.matcher(param.getSql()).matches(),
                "not one SELECT: " + param.getSql());
        MonitorCollectItemEntity item = new MonitorCollectItemEntity();
        BeanUtils.copyProperties(param, item);
        // Stored trimmed and without one final semicolon: "  select 1; " becomes "select 1".
        item.setSql(param.getSql().trim().replaceFirst(";$", ""));
        // Items made here are always OB-dimension and CUSTOM, whatever the param holds.
        item.setDimension(MonitorItemDimension.OB);
        item.setType(MonitorItemType.CUSTOM);
        item.setGmtModified(OffsetDateTime.now());
        // Saved first so that the push below includes the new item.
        collectItemRepository.save(item);
        return pushCollectItems();
    }

    @Override
    public void deleteMonitorCollectItems(DeleteSqlCollectItemParam param) {
        illegalArgs(param.getNames() != null && !param.getNames().isEmpty(), "no collect items");
        // All names are resolved before any change. An unknown one throws NotFoundException and
        // nothing is deleted.
        List<MonitorCollectItemEntity> items = param.getNames().stream().map(this::nullSafeGet).toList();
        // Likewise, one non-custom item in the list stops the whole delete.
        for (MonitorCollectItemEntity item : items) {
            illegalArgs(item.getType() == MonitorItemType.CUSTOM, "system collect item " + item.getName());
        }
        collectItemRepository.deleteAll(items);
        pushCollectItems();
    }

    private MonitorCollectItemEntity nullSafeGet(String name) {
        return collectItemRepository.findByName(name)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "collect item " + name));
    }

    /** Sets the custom SQL items (name, sql) as collectItems in the config of every online host's agent. */
    private HostAgentConfig pushCollectItems() {
        HostAgentConfig pushed = new HostAgentConfig();
        // Every item with non-null SQL is pushed as a name and sql map, not only the items made
        // here.
        pushed.setCollectItems(collectItemRepository.findBySqlIsNotNull().stream()
                .map(item -> Map.of("name", item.getName(), "sql", item.getSql())).toList());
        pushed.setHosts(new ArrayList<>());
        for (HostEntity host : hostRepository.findAll()) {
            if (host.getStatus() != HostStatus.ONLINE) {
                continue;
            }
            try {
                // The agent's current config is read and only its collectItems field is replaced,
                // so other settings survive the put.
                ObjectNode config = (ObjectNode) agentClient.get(host.getInnerIpAddress(), "agent/config");
                config.set("collectItems", objectMapper.valueToTree(pushed.getCollectItems()));
                agentClient.put(host.getInnerIpAddress(), "agent/config", config);
                // Only hosts that took the update are listed in the result.
                pushed.getHosts().add(host.getInnerIpAddress());
            } catch (RuntimeException e) {
                // A failing host is logged and skipped so the others still get the list. The
                // change already saved in the metadb stays.
                log.warn("Collect items not pushed to host {}: {}", host.getInnerIpAddress(), e.getMessage());
            }
        }
        return pushed;
    }
}
