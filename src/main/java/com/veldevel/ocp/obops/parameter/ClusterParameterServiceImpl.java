/*
 * Reads a cluster's parameters through its sys tenant's ClusterOperator. parameters() and add()
 * fold one row per server or tenant into one ClusterParameter per name, and that map serves
 * listing, definitions and validation. Writes go parameter by parameter and target by target, and
 * each is followed by a saved change record that holds the value read before the batch. Startup
 * values come instead from each host's agent. Values are checked by parsing them into base units
 * with RANGE, AMOUNT and TIME_UNITS.
 */
package com.veldevel.ocp.obops.parameter;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterParameterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObEdition;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterParameterChangeEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterParameterChangeRepository;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameter;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterChange;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterInfo;
import com.veldevel.ocp.obops.parameter.param.QueryClusterParameterParam;
import com.veldevel.ocp.obops.parameter.param.SetClusterParameterParam;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.ParameterRow;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/** Implements ClusterParameterService on GV$OB_PARAMETERS and ALTER SYSTEM SET; the history in the metadb. */
@Service
@RequiredArgsConstructor
public class ClusterParameterServiceImpl implements ClusterParameterService {

    /**
     * Finds the bounds in a parameter's info text; 'Range: [1, 100]' gives groups 1 and 100.
     * Either bracket kind is accepted, and validate treats both bounds as inclusive.
     */
    private static final Pattern RANGE = Pattern.compile("Range: *[\\[(] *([^,]*?) *, *([^\\])]*?) *[\\])]");
    /**
     * A signed number with an optional fraction, followed by optional unit letters; '512MB' gives
     * 512 and MB. It is used with matches, so nothing else may surround it.
     */
    private static final Pattern AMOUNT = Pattern.compile("(-?\\d+(?:\\.\\d+)?) *([a-zA-Z]*)");
    /** Microseconds per time unit; a time without a unit is in seconds, a capacity without one in MB. */
    private static final Map<String, Double> TIME_UNITS = Map.of("US", 1d, "MS", 1e3, "S", 1e6, "M", 6e7,
            "H", 3.6e9, "D", 8.64e10);

    private final ClusterDaoManager clusterDaoManager;
    private final SystemRootObOperatorFactory obOperatorFactory;
    private final ObClusterParameterChangeRepository changeRepository;
    private final HostAgentClient hostAgentClient;

    /** The parameters as the first running managed cluster of the version (a prefix of its) and edition tells. */
    @Override
    public List<ClusterParameterInfo> listClusterParameterInfo(String name, List<ClusterParameterType> parameterTypes,
            ObEdition edition, String version) {
        // Clusters are tried in allCluster order only up to the first that passes, because
        // findFirst ends the lazy stream. An edition filter costs one @@version_comment query per
        // cluster tried, and "_CE" there means community. A null version matches any cluster with
        // a version, so 4.2 matches 4.2.1.0. A null name or an empty type list filters nothing,
        // and with no matching cluster the result is empty.
        return clusterDaoManager.allCluster().stream().filter(cluster -> cluster.getStatus() == ObClusterStatus.RUNNING
                        && StringUtils.startsWith(cluster.getObVersion(), StringUtils.defaultString(version)))
                .map(cluster -> obOperatorFactory.createObOperator(cluster.getId()))
                .filter(operator -> edition == null || edition == (operator.query("SELECT @@version_comment",
                        String.class).get(0).contains("_CE") ? ObEdition.COMMUNITY : ObEdition.ENTERPRISE))
                .findFirst().map(operator -> parameters(operator).values()).orElse(List.of()).stream()
                .filter(p -> StringUtils.containsIgnoreCase(p.getName(), StringUtils.defaultString(name))
                        && (CollectionUtils.isEmpty(parameterTypes) || parameterTypes.contains(p.getParameterType())))
                .map(p -> copy(p, new ClusterParameterInfo())).toList();
    }

    /** Changed: a server's (or tenant's) value is not the default. */
    @Override
    public List<ClusterParameter> listParameters(QueryClusterParameterParam param) {
        // Both filters are tri-state: null skips them, while true or false keeps what matches. For
        // example, changed=false keeps a parameter only when every server's or tenant's value
        // equals its default.
        return parameters(obOperatorFactory.createObOperator(param.getClusterId())).values().stream()
                .filter(p -> param.getReadonly() == null || param.getReadonly() == "READONLY".equals(p.getEditLevel()))
                .filter(p -> param.getChanged() == null || param.getChanged() == p.getValues().stream()
                        .anyMatch(v -> !Objects.equals(v.getValue(), p.getDefaultValue())))
                .toList();
    }

    /** Each server's start parameters as its host's agent keeps them; servers not started by the platform, none. */
    @Override
    public List<ClusterParameter> listStartupParameters(Long clusterId) {
        // The result is unused; the call only passes an unknown cluster to nullSafeGetCluster
        // before any agent is contacted.
        clusterDaoManager.nullSafeGetCluster(clusterId);
        // A TreeMap, so the result is sorted by name, with one parameter per name and one value
        // per server.
        Map<String, ClusterParameter> parameters = new TreeMap<>();
        for (ObServerEntity server : clusterDaoManager.listServers(clusterId)) {
            // Servers without a home path are skipped and contribute no values.
            if (server.getHomePath() != null) {
                // Jackson's path gives a missing node rather than an error, so a reply without
                // config.parameters adds nothing.
                hostAgentClient.post(server.getIp(), "ob/status", Map.of("homePath", server.getHomePath()))
                        .path("config").path("parameters").fields().forEachRemaining(field -> {
                            ParameterRow row = new ParameterRow();
                            row.setSvrIp(server.getIp());
                            row.setSvrPort(server.getPort());
                            row.setName(field.getKey());
                            // asText turns every value into text, numbers included.
                            row.setValue(field.getValue().asText());
                            // These rows carry no scope, so parameterType stays unset, unlike in
                            // parameters().
                            add(parameters, row);
                        });
            }
        }
        return new ArrayList<>(parameters.values());
    }

    /** Checks all values, then sets each on its servers or tenants (else all) and records it with the old value. */
    @Override
    public void batchUpdateParameters(Long clusterId, List<SetClusterParameterParam> params) {
        // Read once and used both for validation and as the old values in every change record of
        // the batch.
        ObOperator operator = obOperatorFactory.createObOperator(clusterId);
        Map<String, ClusterParameter> parameters = parameters(operator);
        // Every parameter is checked before any is set, so a bad value refuses the whole batch
        // before the cluster is touched.
        params.forEach(param -> validate(parameters.get(param.getName()), param));
        // The acting user's name, or null when the security context has no user.
        String user = SecurityUtils.getCurrentUserDetails().map(UserDetails::getUsername).orElse(null);
        for (SetClusterParameterParam param : params) {
            // Tenant targets give TENANT scope and server targets SERVER scope. With neither,
            // scope is null and the loop below runs once with a null target.
            String scope = CollectionUtils.isNotEmpty(param.getTenants()) ? "TENANT"
                    : CollectionUtils.isNotEmpty(param.getServers()) ? "SERVER" : null;
            for (String target : scope == null ? Collections.<String>singletonList(null)
                    : scope.equals("TENANT") ? param.getTenants() : param.getServers()) {
                // Applied before its record is saved, with one setParameter call and one record
                // per target.
                operator.cluster().setParameter(param.getName(), param.getValue(), scope, target);
                ObClusterParameterChangeEntity change = copy(param, new ObClusterParameterChangeEntity());
                change.setClusterId(clusterId);
                change.setTarget(target);
                change.setOldValue(parameters.get(param.getName()).getValues().stream().filter(v -> target == null
                        || target.equals(v.getTenantName()) || target.equals(v.getSvrIp() + ":" + v.getSvrPort()))
                        .findFirst().map(ClusterParameter.Value::getValue).orElse(null));
                change.setNewValue(param.getValue());
                change.setOperator(user);
                change.setChangeTime(OffsetDateTime.now());
                changeRepository.save(change);
            }
        }
    }

    @Override
    public Page<ClusterParameterChange> findParameterChanges(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, String name, String operator, Pageable pageable) {
        // The repository does the filtering and paging; each entity is copied into a
        // ClusterParameterChange.
        return changeRepository.search(clusterId, startTime, endTime, name, operator, pageable)
                .map(entity -> copy(entity, new ClusterParameterChange()));
    }

    /** The cluster's parameters by name, with their values on each server (and tenant). */
    private static Map<String, ClusterParameter> parameters(ObOperator operator) {
        // A LinkedHashMap keeps the names in the order their first rows arrive.
        Map<String, ClusterParameter> parameters = new LinkedHashMap<>();
        // Each row sets the type from its scope, so the last row for a name decides it. valueOf
        // throws on a scope that is not a ClusterParameterType constant.
        operator.cluster().listParameters().forEach(row -> add(parameters, row).setParameterType(
                ClusterParameterType.valueOf(row.getScope())));
        return parameters;
    }

    /** Adds the row's value to its parameter (made from the row if new); returns the parameter. */
    private static ClusterParameter add(Map<String, ClusterParameter> parameters, ParameterRow row) {
        // The first row for a name supplies the parameter's shared fields, copied by property;
        // later rows only add values.
        ClusterParameter parameter = parameters.computeIfAbsent(row.getName(), name -> copy(row,
                new ClusterParameter()));
        // Created on first use, so every parameter returned has a values list.
        if (parameter.getValues() == null) {
            parameter.setValues(new ArrayList<>());
        }
        // Each row becomes one value and keeps its server and tenant fields.
        parameter.getValues().add(copy(row, new ClusterParameter.Value()));
        return parameter;
    }

    /** Refuses an unknown or read-only parameter, targets of the other scope, a value of another type or range. */
    private static void validate(ClusterParameter parameter, SetClusterParameterParam param) {
        // A null parameter covers a name the cluster does not list.
        ExceptionUtils.illegalArgs(parameter != null && !"READONLY".equals(parameter.getEditLevel()),
                "the cluster has no parameter " + param.getName() + " to set");
        // A TENANT-type parameter accepts no server targets, and any other type accepts no tenant
        // targets; an empty or null list on the other side passes.
        ExceptionUtils.illegalArgs(CollectionUtils.isEmpty(parameter.getParameterType() == ClusterParameterType.TENANT
                ? param.getServers() : param.getTenants()), "targets of another scope for " + param.getName());
        String type = parameter.getDataType();
        // Parsed once. Null means the value is not a number of this type, which is always the case
        // for BOOL and other non-numeric types.
        Double amount = amount(type, param.getValue());
        Matcher range = RANGE.matcher(StringUtils.defaultString(parameter.getInfo()));
        // The range applies only to a parsed amount whose info text has a Range. Bounds are parsed
        // in the same type so the units agree. For CAPACITY with [1M, 1G], 512MB is 536870912
        // bytes, between 1048576 and 1073741824, so it is accepted.
        boolean bounded = amount != null && range.find();
        Double low = bounded ? amount(type, range.group(1)) : null;
        // A bound that does not parse, such as an empty one, leaves that side open.
        Double high = bounded ? amount(type, range.group(2)) : null;
        // Type and bounds combine into one condition. BOOL ignores case, and other data types
        // accept any text.
        ExceptionUtils.illegalArgs(switch (type) {
            case "BOOL" -> param.getValue().matches("(?i)true|false");
            case "INT", "DOUBLE", "CAPACITY", "TIME" -> amount != null;
            default -> true;
        } && (low == null || amount >= low) && (high == null || amount <= high),
                "the value " + param.getValue() + " of " + param.getName() + " is not a " + type
                        + (bounded ? " in " + range.group() : ""));
    }

    /** A number-like value in its type's base unit (bytes, microseconds); null when it is not one of the type. */
    private static Double amount(String type, String text) {
        // Trimmed and then matched whole, so '  30s ' parses and '30 s x' does not.
        Matcher m = AMOUNT.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        double number = Double.parseDouble(m.group(1));
        String unit = m.group(2).toUpperCase();
        // With no unit a capacity is in MB. A trailing B after another letter is dropped, so GB
        // equals G, while a bare B stays bytes.
        String size = unit.isEmpty() ? "M" : unit.replaceFirst("(?<=.)B$", "");
        // With no unit a time is in seconds. Unit names must match exactly, so M is minutes, MS is
        // milliseconds, and MIN gives null.
        Double micros = TIME_UNITS.get(unit.isEmpty() ? "S" : unit);
        return switch (type) {
            // INT and DOUBLE accept only a bare number: '10' gives 10.0 and '10k' gives null.
            case "INT", "DOUBLE" -> unit.isEmpty() ? number : null;
            // '2G' gives 2·1024³ = 2147483648 bytes. A longer unit such as 'KIB' leaves 'KI' and
            // gives null.
            case "CAPACITY" -> size.length() == 1 && "BKMGTP".contains(size)
                    ? number * Math.pow(1024, "BKMGTP".indexOf(size)) : null;
            // '1.5h' gives 1.5·3.6e9 = 5.4e9 microseconds.
            case "TIME" -> micros == null ? null : number * micros;
            default -> null;
        };
    }
}
