/*
 * Lists, sets and resets the parameters of proxy clusters, and manages parameter templates. Live
 * values come from SHOW PROXYCONFIG over a root@proxysys session that ObproxyServersSubtask opens.
 * A set or reset first checks the names against those live values, writes a change row and updates
 * the cluster's stored ObproxyParameterEntity rows, then submits a task whose subtask is this
 * class. That task's run method applies the values with ALTER PROXYCONFIG SET on every running
 * server of the cluster. Templates keep their parameter map as JSON text and are moved in and out
 * of files as YAML.
 */
package com.veldevel.ocp.obproxyops;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterChangeEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterChangeRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.ParameterTemplateFiles;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameter;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameterChange;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterTemplate;
import com.veldevel.ocp.obproxyops.model.ParameterInfo;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.QueryObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.RefreshObproxyServerParameterParam;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.BeanUtils;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/** Proxy parameters, read live from a running proxy. */
@Service
@RequiredArgsConstructor
public class ObproxyParameterServiceImpl implements ObproxyParameterService, Subtask {

    /**
     * Used only for template files; the injected objectMapper handles the JSON conversions.
     */
    private static final ObjectMapper YAML = new YAMLMapper();

    /**
     * Provides cluster lookups, the lock check, task submission for refreshes and the proxysys
     * sessions.
     */
    private final ObproxyServersSubtask proxies;
    private final ObproxyServerRepository servers;
    private final ObproxyParameterRepository parameters;
    private final ObproxyParameterChangeRepository changes;
    private final ObproxyParameterTemplateRepository templates;
    private final TaskInstanceManager tasks;
    private final ObjectMapper objectMapper;

    /** What the first running proxy of the version that answers shows of the parameters like name. */
    @Override
    public List<ParameterInfo> listObproxyParameterInfo(String name, String version) {
        // Walks the servers of every cluster, so the answer comes from whichever matching running
        // server the repository returns first; a null version accepts any version.
        for (ObproxyServerEntity server : servers.findAll()) {
            try {
                if (server.getStatus() == ObproxyServerStatus.RUNNING && (version == null
                        || version.equals(server.getVersion()))) {
                    return show(server, name, ParameterInfo.class);
                }
            } catch (RuntimeException e) {
                // the next one
            }
        }
        // Reached when no server is running with that version or every attempt failed.
        return List.of();
    }

    @Override
    public List<ObproxyClusterParameter> listObproxyClusterParameters(Long id, boolean onlyGlobal) {
        Map<String, ObproxyParameterEntity> set = rows(id);
        // Reads all parameters from the first running server, which throws if there is none. The
        // peek must run before the filter, because the filter reads the flag that peek sets. For
        // example, with stored rows a and b and live a, b and c, onlyGlobal false returns all
        // three with a and b flagged, and onlyGlobal true returns only a and b.
        return show(running(id), null, ObproxyClusterParameter.class).stream()
                .peek(p -> p.setGlobal(set.containsKey(p.getName()))).filter(p -> p.isGlobal() || !onlyGlobal)
                .toList();
    }

    @Override
    public TaskInstance changeObproxyClusterParameters(Long id, List<ChangeObproxyParameterParam> params) {
        // Duplicate names keep the last value, and LinkedHashMap keeps the request order for the
        // change rows and the task's JSON. A null value makes toMap throw a NullPointerException.
        return apply("Set", id, params.stream().collect(Collectors.toMap(ChangeObproxyParameterParam::getName,
                ChangeObproxyParameterParam::getValue, (a, b) -> b, LinkedHashMap::new)), false);
    }

    /** Each parameter goes back to the value it had before the cluster first set it. */
    @Override
    public TaskInstance deleteObproxyClusterParameters(Long id, List<DeleteObproxyParameterParam> params) {
        Map<String, String> defaults = new LinkedHashMap<>();
        // The probe matches on cluster and name only, because Example ignores null properties. The
        // oldest change by id holds the value from before the cluster first set the name; "" is
        // used when no change exists. For example, after setting x from 10 to 20 and then to 30,
        // the change rows hold the old values 10 and 20, so the reset goes back to 10.
        params.forEach(p -> defaults.put(p.getName(), changes.findAll(Example.of(change(id, p.getName())),
                Sort.by("id")).stream().findFirst().map(ObproxyParameterChangeEntity::getOldValue).orElse("")));
        // With remove true, apply accepts only names the cluster has a stored row for, and deletes
        // those rows.
        return apply("Reset", id, defaults, true);
    }

    @Override
    public List<ObproxyClusterParameterChange> listObproxyClusterParameterChanges(Long id, String name,
            String operator, OffsetDateTime startTime, OffsetDateTime endTime) {
        // An unknown cluster throws NotFound; a null name or operator leaves that field out of the
        // match.
        ObproxyParameterChangeEntity probe = change(proxies.nullSafeGetCluster(id).getId(), name);
        probe.setOperator(operator);
        // Both bounds are inclusive, so a startTime of 10:00 keeps a change made at exactly 10:00.
        return changes.findAll(Example.of(probe), Sort.by("id")).stream().filter(c -> (startTime == null
                || !c.getCreateTime().isBefore(startTime)) && (endTime == null || !c.getCreateTime().isAfter(endTime)))
                .map(c -> copy(c, new ObproxyClusterParameterChange())).toList();
    }

    @Override
    public TaskInstance refreshObproxyServerParameter(Long id, RefreshObproxyServerParameterParam param) {
        // Requires an unlocked cluster and servers that belong to it. The "config" step pushes the
        // stored parameters, the link list and the proxyro password, and the null status and
        // version leave the cluster's status and version as they were.
        return proxies.submit("Refresh parameters of", proxies.nullSafeGetUnlocked(id),
                proxies.nullSafeGetServers(id, param.getObproxyServerIds()), "config", null, null);
    }

    @Override
    public void run(TaskContext context) {
        // Reads back the clusterId and parameters context that apply submitted.
        var cluster = proxies.nullSafeGetCluster(context.getLong("clusterId"));
        for (ObproxyServerEntity server : servers.findByClusterIdOrderById(cluster.getId())) {
            // Servers that are not running are skipped; an exception from one server stops the
            // loop and fails the task.
            if (server.getStatus() == ObproxyServerStatus.RUNNING) {
                var proxysys = proxies.proxysys(cluster, server);
                // The name is joined into the SQL because only the value can be bound; apply has
                // already checked each name against the names the proxy listed.
                JsonUtils.parseJsonString(context.get("parameters")).fields().forEachRemaining(e -> proxysys
                        .execute("ALTER PROXYCONFIG SET " + e.getKey() + " = ?", e.getValue().asText()));
                context.log("parameters set on {}", server.getIp());
            }
        }
    }

    @Override
    public Page<ObproxyParameterTemplate> listObproxyParameterTemplates(
            QueryObproxyParameterTemplateRequest request, Pageable pageable) {
        // The probe carries only the name, and the CONTAINING matcher makes nameLike a substring
        // match; a null nameLike matches every template.
        return templates.findAll(Example.of(template(request.getNameLike()), ExampleMatcher.matching()
                .withStringMatcher(ExampleMatcher.StringMatcher.CONTAINING)), pageable).map(this::toModel);
    }

    @Override
    public ObproxyParameterTemplate getObproxyParameterTemplate(Long id) {
        return toModel(find(id));
    }

    @Override
    public ObproxyParameterTemplate createObproxyParameterTemplate(ObproxyParameterTemplateRequest request) {
        return save(new ObproxyParameterTemplateEntity(), request);
    }

    @Override
    public ObproxyParameterTemplate updateObproxyParameterTemplate(Long id, ObproxyParameterTemplateRequest request) {
        // A missing id throws NotFound before anything is written.
        return save(find(id), request);
    }

    @Override
    public void deleteObproxyParameterTemplate(Long id) {
        templates.delete(find(id));
    }

    @Override
    public Resource exportObproxyParameterTemplate(Long id) {
        return ParameterTemplateFiles.export(YAML, toModel(find(id)), new ObproxyParameterTemplateRequest());
    }

    @Override
    public ObproxyParameterTemplate parseObproxyParameterTemplateFile(MultipartFile file) {
        // A file that lacks a name or parameters is rejected with the given message.
        ObproxyParameterTemplate template = ParameterTemplateFiles.parse(YAML, file, ObproxyParameterTemplate.class,
                t -> t.getName() != null && t.getParameters() != null, "not an obproxy parameter template file");
        // Clearing the id keeps an imported template from pointing at an existing row.
        template.setId(null);
        return template;
    }

    /** Checks the names, records the values and their changes. */
    private TaskInstance apply(String verb, Long id, Map<String, String> values, boolean remove) {
        // Fails if the cluster is missing or locked.
        var cluster = proxies.nullSafeGetUnlocked(id);
        // The live map is taken from the first running server; a duplicate name in its output
        // would make toMap throw.
        Map<String, ParameterInfo> live = show(running(id), null, ParameterInfo.class).stream()
                .collect(Collectors.toMap(ParameterInfo::getName, p -> p));
        Map<String, ObproxyParameterEntity> rows = rows(id);
        // Every name is checked before any write, so one bad name records nothing. A name must be
        // listed by the proxy and must not have the visible level SYS, and a reset also needs a
        // stored row.
        values.keySet().forEach(key -> ExceptionUtils.illegalArgs(live.containsKey(key) && !"SYS".equals(
                live.get(key).getVisibleLevel()) && (!remove || rows.containsKey(key)), "obproxy parameter " + key
                + (remove ? " is not set by the cluster" : " cannot be set")));
        // The operator is null when no user is signed in.
        String user = SecurityUtils.getCurrentUserDetails().map(UserDetails::getUsername).orElse(null);
        values.forEach((key, value) -> {
            ObproxyParameterChangeEntity change = change(id, key);
            // The old value is the live value read just now, not the stored row.
            change.setOldValue(live.get(key).getValue());
            change.setNewValue(value);
            change.setOperator(user);
            change.setCreateTime(OffsetDateTime.now());
            changes.save(change);
            // Reuses the stored row when there is one, so setting a name again updates that row
            // instead of adding another.
            ObproxyParameterEntity row = rows.getOrDefault(key, new ObproxyParameterEntity());
            row.setClusterId(id);
            row.setName(key);
            row.setValue(value);
            if (remove) {
                // Only reached for names that passed the stored-row check, so the row being
                // deleted already exists.
                parameters.delete(row);
            } else {
                parameters.save(row);
            }
        });
        // The values map goes into the task as JSON; run later applies it to every running server.
        return tasks.submit(verb + " parameters of obproxy cluster " + cluster.getName(), Map.of("clusterId", id,
                "parameters", JsonUtils.toJsonString(values)), List.of(ObproxyParameterServiceImpl.class));
    }

    private <T> List<T> show(ObproxyServerEntity server, String like, Class<T> type) {
        // When like is null, the statement has no placeholder and no arguments are passed.
        // Otherwise the pattern is bound to the single LIKE placeholder.
        return proxies.proxysys(proxies.nullSafeGetCluster(server.getClusterId()), server).queryForList(
                "SHOW PROXYCONFIG" + (like == null ? "" : " LIKE ?"), Stream.ofNullable(like).toArray()).stream()
                .map(row -> objectMapper.convertValue(row, type)).toList();
    }

    private ObproxyServerEntity running(Long clusterId) {
        // Takes the lowest-id running server. A cluster without one throws an illegal-argument
        // error, and an unknown cluster throws NotFound first.
        return servers.findByClusterIdOrderById(proxies.nullSafeGetCluster(clusterId).getId()).stream()
                .filter(s -> s.getStatus() == ObproxyServerStatus.RUNNING).findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                        "no running obproxy server in cluster " + clusterId));
    }

    private Map<String, ObproxyParameterEntity> rows(Long clusterId) {
        // A cluster holding two rows with the same name would make toMap throw
        // IllegalStateException.
        return parameters.findByClusterId(clusterId).stream().collect(Collectors.toMap(
                ObproxyParameterEntity::getName, p -> p));
    }

    /**
     * Serves both as a query probe and as a new change row.
     */
    private static ObproxyParameterChangeEntity change(Long clusterId, String name) {
        ObproxyParameterChangeEntity change = new ObproxyParameterChangeEntity();
        change.setClusterId(clusterId);
        change.setName(name);
        return change;
    }

    private static ObproxyParameterTemplateEntity template(String name) {
        ObproxyParameterTemplateEntity template = new ObproxyParameterTemplateEntity();
        template.setName(name);
        return template;
    }

    private ObproxyParameterTemplate save(ObproxyParameterTemplateEntity entity,
            ObproxyParameterTemplateRequest request) {
        // A name is accepted if it is unchanged on update, or if no other template has it. A null
        // name throws a NullPointerException here.
        ExceptionUtils.illegalArgs(request.getName().equals(entity.getName())
                || !templates.exists(Example.of(template(request.getName()))), request.getName() + " exists");
        BeanUtils.copyProperties(request, entity);
        // Overwrites whatever copyProperties left in parameters with the map serialized as JSON
        // text.
        entity.setParameters(JsonUtils.toJsonString(request.getParameters()));
        // The creation time is set only on the first save and kept on every update.
        entity.setCreateTime(Objects.requireNonNullElseGet(entity.getCreateTime(), OffsetDateTime::now));
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(templates.save(entity));
    }

    private ObproxyParameterTemplateEntity find(Long id) {
        return templates.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                "obproxy parameter template " + id));
    }

    @SneakyThrows
    private ObproxyParameterTemplate toModel(ObproxyParameterTemplateEntity entity) {
        ObproxyParameterTemplate template = copy(entity, new ObproxyParameterTemplate());
        // Turns the stored JSON text back into a map; @SneakyThrows rethrows Jackson's checked
        // exception without declaring it.
        template.setParameters(objectMapper.readValue(entity.getParameters(), Map.class));
        return template;
    }
}
