/*
 * Keeps whether SQL statistics collection is on for a cluster as a log of switch events, where the
 * event with the highest id decides the current state and a cluster without events counts as on. A
 * change is never written here directly: modifyClusterCollectionSwitch submits a task whose
 * SwitchSubtask saves the new event, so the state changes only when that task runs. The same
 * events are read back as paged history and folded into off intervals. The current state is
 * combined with the configured interval and slow threshold into the per-cluster collection
 * configs.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.metadb.repo.perf.CollectionSwitchEventEntity;
import com.veldevel.ocp.core.metadb.repo.perf.CollectionSwitchEventRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchEvent;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchOffInterval;
import com.veldevel.ocp.perf.sql.model.ObStatCollectionConfigs;
import com.veldevel.ocp.perf.sql.param.ClusterCollectionSwitchParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/** Whether a cluster's SQL statistics are collected: on until switched off; each switch an event and a task. */
@Service
public class ObStatCollectionSwitchService {

    @Autowired
    private CollectionSwitchEventRepository eventRepository;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    /**
     * Defaults to 60 seconds when the property is unset; it is only passed on through
     * getLatestClusterCollectionConfig.
     */
    @Value("${ocp.perf.sql.collect.interval.seconds:60}")
    private int intervalSeconds;
    /**
     * Defaults to 1000000 microseconds; SimpleStatService and SqlAlarmMetricService read the same
     * property with the same default.
     */
    @Value("${ocp.perf.sql.slow-threshold-micros:1000000}")
    private long slowThresholdMicros;

    /**
     * The newest event by id wins, not the newest by timestamp. Without any event, an enabled OB
     * event is built in memory and is not saved.
     */
    public CollectionSwitchEvent getCurrentClusterSwitchEvent(Long clusterId) {
        return eventRepository.findFirstByClusterIdOrderByIdDesc(clusterId).map(this::toModel).orElseGet(() -> {
            CollectionSwitchEvent event = new CollectionSwitchEvent();
            event.setClusterId(clusterId);
            event.setParameterType(ParameterType.OB);
            event.setEnabled(true);
            return event;
        });
    }

    /**
     * The cluster is looked up first so its name can go into the task title. The returned task
     * records the switch only later, when its SwitchSubtask runs.
     */
    public TaskInstance modifyClusterCollectionSwitch(ClusterCollectionSwitchParam param) {
        String name = clusterDaoManager.nullSafeGetCluster(param.getClusterId()).getName();
        // A null enable counts as off, since only Boolean.TRUE maps to true.
        boolean enable = Boolean.TRUE.equals(param.getEnable());
        // The context map carries clusterId and enable, which SwitchSubtask reads back by those
        // keys.
        return taskInstanceManager.submit("Switch " + (enable ? "on" : "off") + " SQL statistics collection of cluster "
                + name, Map.of("clusterId", param.getClusterId(), "enable", enable), List.of(SwitchSubtask.class));
    }

    public Page<CollectionSwitchEvent> listCollectionSwitchEventHistory(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, Pageable pageable) {
        // An open start means a hundred years back and an open end means now; see from and to.
        return eventRepository.findByClusterIdAndTimestampBetween(clusterId, from(startTime), to(endTime), pageable)
                .map(this::toModel);
    }

    public CollectionSwitchOffInterval listCollectionSwitchOffIntervalLimit3(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime) {
        // A null parameter type lets events of every type count.
        return listCollectionSwitchOffIntervalByKindLimit3(clusterId, null, startTime, endTime);
    }

    /** The last three intervals off that overlap the range, oldest first. */
    public CollectionSwitchOffInterval listCollectionSwitchOffIntervalByKindLimit3(Long clusterId,
            ParameterType parameterType, OffsetDateTime startTime, OffsetDateTime endTime) {
        // The events are walked in timestamp order up to the end of the range, and off holds the
        // start of the off interval still open. A repeated off keeps the first start, and an on
        // with nothing open is ignored. A closed interval is kept only if it ends after the range
        // start. Example: off at 1, off at 2, on at 3, off at 5, with the range starting at 4.
        // This closes (1,3), which is dropped because 3 is not after 4, and leaves (5, open).
        List<CollectionSwitchOffInterval.Interval> intervals = new ArrayList<>();
        OffsetDateTime off = null;
        for (CollectionSwitchEventEntity event : eventRepository.findByClusterIdAndTimestampLessThanOrderByTimestamp(
                clusterId, to(endTime))) {
            if (parameterType == null || parameterType == event.getParameterType()) {
                if (!event.isEnabled() && off == null) {
                    off = event.getTimestamp();
                } else if (event.isEnabled() && off != null) {
                    // from(startTime) is evaluated anew on each pass, so an open start follows the
                    // clock.
                    if (event.getTimestamp().isAfter(from(startTime))) {
                        intervals.add(new CollectionSwitchOffInterval.Interval(off, event.getTimestamp()));
                    }
                    off = null;
                }
            }
        }
        // An interval still open at the end has a null end, meaning collection is still off. It is
        // added whatever its start, unlike the closed intervals.
        if (off != null) {
            intervals.add(new CollectionSwitchOffInterval.Interval(off, null));
        }
        CollectionSwitchOffInterval result = new CollectionSwitchOffInterval();
        // Keeps the last three, a view on the list: with 5 intervals, indexes 2 to 4. With none,
        // the list is empty.
        result.setIntervals(intervals.subList(Math.max(0, intervals.size() - 3), intervals.size()));
        return result;
    }

    public ObStatCollectionConfigs getLatestClusterCollectionConfig(Long obClusterId, String clusterName) {
        ObStatCollectionConfigs configs = new ObStatCollectionConfigs();
        configs.setObClusterId(obClusterId);
        configs.setClusterName(clusterName);
        // Goes through getCurrentClusterSwitchEvent, so a cluster without events reports enabled.
        configs.setEnabled(getCurrentClusterSwitchEvent(obClusterId).isEnabled());
        configs.setCollectIntervalSeconds(intervalSeconds);
        configs.setSlowThresholdMicros(slowThresholdMicros);
        return configs;
    }

    /** A range left open runs from a hundred years ago to now. */
    private static OffsetDateTime from(OffsetDateTime time) {
        return time == null ? OffsetDateTime.now().minusYears(100) : time;
    }

    private static OffsetDateTime to(OffsetDateTime time) {
        // An open end is the current instant, taken at each call.
        return time == null ? OffsetDateTime.now() : time;
    }

    private CollectionSwitchEvent toModel(CollectionSwitchEventEntity entity) {
        return Beans.copy(entity, new CollectionSwitchEvent());
    }

    /** Records the switch, which the collection follows from its next run. */
    @Component
    public static class SwitchSubtask implements Subtask {

        @Autowired
        private CollectionSwitchEventRepository eventRepository;

        @Override
        public void run(TaskContext context) {
            // Each switch saved here is of type OB, whatever the parameter type filter in the
            // interval listing asks for.
            CollectionSwitchEventEntity event = new CollectionSwitchEventEntity();
            event.setClusterId(context.getLong("clusterId"));
            event.setParameterType(ParameterType.OB);
            // parseBoolean gives true only for "true" in any case; anything else, null included,
            // records off.
            event.setEnabled(Boolean.parseBoolean(context.get("enable")));
            // The event time is when the task runs, not when it was submitted.
            event.setTimestamp(OffsetDateTime.now());
            event.setTaskId(context.getTaskId());
            eventRepository.save(event);
        }
    }
}
