/*
 * Reads and changes the config properties of the agents on a cluster's server hosts. Reads call
 * each host's agent live through hostIps and merge the answers. Writes never touch an agent
 * directly. They submit a task with ApplyAgentConfigSubtask whose context holds the cluster id,
 * the changes as JSON text and the current user. Each id is a cluster id, checked through
 * ClusterDaoManager before it is used.
 */
package com.veldevel.ocp.service.parameter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.cluster.task.ApplyAgentConfigSubtask;
import com.veldevel.ocp.service.parameter.model.AgentResourceConfig;
import com.veldevel.ocp.service.parameter.model.ConfigParameterTypeParams;
import com.veldevel.ocp.service.parameter.model.ConfigParameterTypeParams.ConfigParameter;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/** The config properties of the agents on a cluster's hosts, read live from the agents. */
@Service
public class ConfigParameterServiceImpl implements ConfigParameterService {

    /**
     * Text under a pipeline's switch key when collection is on; switching off writes disabled.
     */
    private static final String ENABLED = "enabled";
    /**
     * Joined to a process name to form its limit keys, so a process P has P.cpu.limit and
     * P.memory.limit.
     */
    private static final String CPU = ".cpu.limit";
    private static final String MEMORY = ".memory.limit";

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private HostAgentClient agentClient;
    @Autowired
    private HostAgentConfigPropertiesChangeHistoryRepository historyRepository;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public Map<ParameterType, ConfigParameterTypeParams> listConfigParameters(ServiceType serviceType, Long id,
            Boolean changed) {
        // One agent call per distinct server host, made before the loop so that every parameter
        // type reuses the same configs.
        List<JsonNode> configs = hostIps(id).stream().map(ip -> agentClient.get(ip, "agent/config")).toList();
        // EnumMap keeps the types in declaration order, and every type gets an entry even when its
        // list is empty.
        Map<ParameterType, ConfigParameterTypeParams> result = new EnumMap<>(ParameterType.class);
        for (ParameterType type : ParameterType.values()) {
            // Defaults are sorted by name through the TreeMap. A property's current value is each
            // host's value, or the default where a host lacks the key, with duplicates removed and
            // joined by commas; hosts reporting 30, 30 and 60 give 30,60. With changed true, only
            // properties whose joined text differs from the default remain, so a mix that includes
            // the default still counts as changed.
            result.put(type, new ConfigParameterTypeParams(new TreeMap<>(type.getDefaults()).entrySet().stream()
                    .map(p -> new ConfigParameter(p.getKey(), p.getValue(), configs.stream()
                            .map(c -> value(c, p.getKey(), p.getValue())).distinct().collect(Collectors.joining(","))))
                    .filter(p -> !Boolean.TRUE.equals(changed) || !p.getCurrentValue().equals(p.getDefaultValue()))
                    .toList()));
        }
        return result;
    }

    @Override
    public Page<HostAgentConfigPropertiesChangeHistoryEntity> listConfigParametersHistory(ServiceType serviceType,
            Long id, OffsetDateTime startTime, OffsetDateTime endTime, String name, String operator,
            List<ParameterType> parameterTypes, Pageable pageable) {
        // Fails for an unknown cluster before querying.
        clusterDaoManager.nullSafeGetCluster(id);
        // Each null criterion yields a null predicate that is then filtered out, so an all-null
        // call matches every history row of the cluster. An empty type list is treated like null,
        // and both time bounds are inclusive.
        return historyRepository.findAll((root, query, cb) -> cb.and(Stream.of(cb.equal(root.get("obClusterId"), id),
                startTime == null ? null : cb.greaterThanOrEqualTo(root.get("createTime"), startTime),
                endTime == null ? null : cb.lessThanOrEqualTo(root.get("createTime"), endTime),
                name == null ? null : cb.equal(root.get("name"), name),
                operator == null ? null : cb.equal(root.get("operator"), operator),
                parameterTypes == null || parameterTypes.isEmpty() ? null
                        : root.get("parameterType").in(parameterTypes))
                .filter(Objects::nonNull).toArray(Predicate[]::new)), pageable);
    }

    @Override
    public TaskInstance updateConfigParameters(ServiceType serviceType, Long id,
            List<UpdateConfigParameterParam> params) {
        // params must not be null, since isEmpty is called on it.
        ExceptionUtils.illegalArgs(!params.isEmpty(), "no config property to update");
        Map<String, String> changes = new LinkedHashMap<>();
        for (UpdateConfigParameterParam param : params) {
            // Every name must belong to some ParameterType before anything is submitted, so one
            // unknown name rejects the whole list.
            ExceptionUtils.illegalArgs(ParameterType.ofProperty(param.getName()) != null,
                    "unknown config property: " + param.getName());
            // A repeated name keeps its last value at the position of its first occurrence.
            changes.put(param.getName(), param.getValue());
        }
        return submit("Update agent config properties", id, changes);
    }

    @Override
    public TaskInstance resetConfigParameters(ServiceType serviceType, Long id) {
        // TreeMap sorts the keys by name. A key shared by two types ends with the default of the
        // later type.
        Map<String, String> changes = new TreeMap<>();
        for (ParameterType type : ParameterType.values()) {
            changes.putAll(type.getDefaults());
        }
        return submit("Reset agent config properties", id, changes);
    }

    @Override
    public PipelineStatus getCollectionSwitchStatus(ServiceType serviceType, Long id, ParameterType parameterType) {
        // ENABLED only if every host's switch value is enabled. A host whose config lacks the key
        // counts as enabled, because enabled is the default passed. With no hosts, allMatch is
        // true and the answer is ENABLED.
        return hostIps(id).stream().allMatch(ip -> ENABLED.equals(value(agentClient.get(ip, "agent/config"),
                parameterType.getSwitchKey(), ENABLED))) ? PipelineStatus.ENABLED : PipelineStatus.DISABLED;
    }

    @Override
    public TaskInstance modifyParameterTypeSwitch(Long id, ParameterType parameterType, Boolean enable) {
        // enable is unboxed, so a null value throws NullPointerException before anything is
        // submitted.
        return submit((enable ? "Enable " : "Disable ") + parameterType + " collection", id,
                Map.of(parameterType.getSwitchKey(), enable ? ENABLED : "disabled"));
    }

    @Override
    public List<AgentResourceConfig> listObAgentResourceConfigs(ServiceType serviceType, Long id) {
        List<AgentResourceConfig> result = new ArrayList<>();
        for (String ip : hostIps(id)) {
            JsonNode config = agentClient.get(ip, "agent/config");
            // findValuesAsText gathers every name field anywhere in the process answer, and each
            // gives one row for this host.
            for (String process : agentClient.get(ip, "agent/processes").findValuesAsText("name")) {
                // createDouble returns null for null text, so a missing limit shows as null; a
                // value that is not a number throws NumberFormatException.
                result.add(new AgentResourceConfig(ip, process, NumberUtils.createDouble(value(config, process + CPU,
                        null)), NumberUtils.createDouble(value(config, process + MEMORY, null))));
            }
        }
        return result;
    }

    @Override
    public TaskInstance ModifyClusterAgentResource(Long id, String process, Double cpuSpec, Double memSpec) {
        // Both specs are unboxed, so a null spec throws NullPointerException; zero and negative
        // values are refused.
        ExceptionUtils.illegalArgs(cpuSpec > 0 && memSpec > 0, "cpuSpec and memSpec must be positive");
        // Every host's agent must list the process before submitting, so one host without it
        // rejects the whole change.
        for (String ip : hostIps(id)) {
            ExceptionUtils.illegalArgs(agentClient.get(ip, "agent/processes").findValuesAsText("name")
                    .contains(process), "the agent of host " + ip + " has no process " + process);
        }
        // Limits are written as Double text; inputs 2 and 4 become 2.0 and 4.0.
        return submit("Modify resource limits of agent process " + process, id,
                Map.of(process + CPU, cpuSpec.toString(), process + MEMORY, memSpec.toString()));
    }

    /** The addresses of the cluster's hosts, where their agents answer. */
    private List<String> hostIps(Long id) {
        // Checks that the cluster exists before its servers are listed.
        clusterDaoManager.nullSafeGetCluster(id);
        // Several servers on one IP give one entry, so each agent is asked once.
        return clusterDaoManager.listServers(id).stream().map(ObServerEntity::getIp).distinct().toList();
    }

    private static String value(JsonNode config, String name, String defaultValue) {
        // hasNonNull treats a JSON null as absent. A dotted name is looked up as one flat field,
        // not as a path.
        return config.hasNonNull(name) ? config.get(name).asText() : defaultValue;
    }

    /** A task applying the changes to the agents, as the signed-in user. */
    @SneakyThrows(JsonProcessingException.class)
    private TaskInstance submit(String name, Long id, Map<String, String> changes) {
        Map<String, Object> context = new HashMap<>();
        context.put("clusterId", id);
        // The map is written as a JSON object text in its own iteration order: sorted for reset,
        // as given for update.
        context.put("changes", objectMapper.writeValueAsString(changes));
        // null when no user is signed in.
        context.put("operator", SecurityUtils.getCurrentUserDetails().map(UserDetails::getUsername).orElse(null));
        // The cluster is fetched again for its name, which ends the task name, and the task gets
        // the single subtask ApplyAgentConfigSubtask.
        return taskInstanceManager.submit(name + " of cluster " + clusterDaoManager.nullSafeGetCluster(id).getName(),
                context, List.of(ApplyAgentConfigSubtask.class));
    }
}
