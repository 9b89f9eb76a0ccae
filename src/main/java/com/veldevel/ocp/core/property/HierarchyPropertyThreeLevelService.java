package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.metadb.repo.property.PropertyRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * The running values of the metadb settings as the environment resolves them over its three levels (system, the
 * settings files, the metadb). Those that changed since the last refresh are announced as an EnvironmentChangeEvent and
 * the refresh-scoped beans (PropertyManager) are rebuilt with them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class HierarchyPropertyThreeLevelService {

    private final PropertyRepository propertyRepository;
    private final Environment environment;
    private final ApplicationEventPublisher publisher;
    private final RefreshScope refreshScope;
    private final Map<String, String> runningValues = new HashMap<>();

    /**
     * Synchronized so two refreshes never interleave their updates to the plain HashMap.
     */
    public synchronized void refreshRunningValues() {
        Set<String> changed = new HashSet<>();
        for (PropertyEntity property : propertyRepository.findAll()) {
            String value = environment.getProperty(property.getKey());
            // A key seen for the first time counts as changed even when its value is null, since
            // containsKey tells it apart from a stored null.
            if (!runningValues.containsKey(property.getKey()) || !Objects.equals(runningValues.get(property.getKey()),
                    value)) {
                changed.add(property.getKey());
            }
            runningValues.put(property.getKey(), value);
        }
        if (!changed.isEmpty()) {
            log.info("Settings changed: {}", changed);
            // Listeners get the changed keys first; refreshAll then drops the refresh-scoped
            // beans, which are rebuilt on next use.
            publisher.publishEvent(new EnvironmentChangeEvent(changed));
            refreshScope.refreshAll();
        }
    }
}
