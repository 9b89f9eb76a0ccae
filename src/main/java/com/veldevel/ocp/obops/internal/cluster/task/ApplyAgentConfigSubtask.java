/*
 * For each host, applies a map of property changes to the agent config read from the host's agent
 * and writes the config back. Each property whose value actually changes gets a history row with
 * its old and new value, the cluster, the host and the operator.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Puts the context value changes into the agent config on each host of the cluster and records them. */
@Component
public class ApplyAgentConfigSubtask extends ClusterSubtask {

    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private HostAgentConfigPropertiesChangeHistoryRepository historyRepository;

    @Override
    @SneakyThrows(JsonProcessingException.class)
    public void run(TaskContext context) {
        // changes is a JSON object of property name to new value.
        Map<String, String> changes = objectMapper.readValue(context.get("changes"), new TypeReference<>() {});
        // Each host IP is handled once, even when several servers of the cluster share it.
        for (String ip : servers(context).stream().map(ObServerEntity::getIp).distinct().toList()) {
            ObjectNode config = (ObjectNode) agentClient.get(ip, "agent/config");
            List<HostAgentConfigPropertiesChangeHistoryEntity> history = new ArrayList<>();
            changes.forEach((name, value) -> {
                ParameterType type = ParameterType.ofProperty(name);
                // The old value is the host's current non-null setting if there is one, otherwise
                // the default of the property's parameter type, otherwise null. Example: config
                // lacks x, its type's default is 10, and the change sets 10, so it is skipped and
                // no history row is written.
                String old = config.hasNonNull(name) ? config.get(name).asText()
                        : type == null ? null : type.getDefaults().get(name);
                if (!value.equals(old)) {
                    config.put(name, value);
                    history.add(HostAgentConfigPropertiesChangeHistoryEntity.builder()
                            .obClusterId(context.getLong("clusterId")).hostIp(ip).parameterType(type).name(name)
                            .oldValue(old).newValue(value).operator(context.get("operator"))
                            .createTime(OffsetDateTime.now()).build());
                }
            });
            // The config is written back even when no property changed; the history rows are saved
            // after the write.
            agentClient.put(ip, "agent/config", config);
            historyRepository.saveAll(history);
            context.log("agent config of host {}: {} properties changed", ip, history.size());
        }
    }
}
