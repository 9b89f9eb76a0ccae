/*
 * Runs named scenarios of checks and stores each run so it can be read, rerun or skipped by check
 * id. A start call turns its request into JSON, encrypts any password in it, and saves a context
 * row with a fresh UUID, the scenario, the cluster id and that JSON. It then runs every check of
 * the scenario in order and saves one status row per item. A check passes by returning and fails
 * by throwing, which run records as PASSED or FAILED with a message. Reruns rebuild the Target
 * from the stored JSON and decrypt its passwords.
 */
package com.veldevel.ocp.service.precheck;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.binlog.internal.BinlogServersSubtask;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.common.encrypt.OcpRSAUtils;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.model.CheckHostPortOccupiedResult;
import com.veldevel.ocp.compute.host.param.BatchCheckPortOccupiedRequest;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.precheck.PreCheckStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckContextEntity;
import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckStatusEntity;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckContextRepository;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckStatusRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obproxyops.ObproxyServersSubtask;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.server.common.config.security.utils.SensitiveDataDecryptor;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;
import com.veldevel.ocp.service.precheck.model.PreCheckItemParam;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Example;
import org.springframework.data.util.Version;
import org.springframework.stereotype.Service;
import org.springframework.util.unit.DataSize;

/** Runs a scenario's checks and keeps the run and a row per item, for reruns. */
@Slf4j
@Service
@RequiredArgsConstructor
public class PreCheckServiceImpl implements PreCheckService {

    /**
     * Scenario names, stored in the context row and used as keys of scenarios; callers of
     * getPreCheckItems pass them as they are.
     */
    private static final String CREATE = "CREATE_OB_CLUSTER";
    private static final String UPGRADE = "UPGRADE_OB_CLUSTER";
    private static final String CREATE_BINLOG = "CREATE_BINLOG_CLUSTER";
    private static final String MOVE_OUT_OBPROXY = "MOVE_OUT_OBPROXY_CLUSTER";

    private final PreCheckContextRepository contextRepository;
    private final PreCheckStatusRepository statusRepository;
    private final ObClusterRepository clusterRepository;
    private final ClusterDaoManager clusterDaoManager;
    private final SoftwarePackageRepository packageRepository;
    private final HostService hostService;
    private final HostAgentClient agentClient;
    private final SystemRootObOperatorFactory operatorFactory;
    private final SensitiveDataDecryptor sensitiveDataDecryptor;
    private final I18nService i18nService;
    private final ObjectMapper objectMapper;
    private final BinlogClusterRepository binlogClusterRepository;
    private final BinlogServersSubtask binlogServersSubtask;
    private final ObproxyServersSubtask obproxyServersSubtask;
    private final ObproxyServerRepository obproxyServerRepository;

    /**
     * Each scenario's items in run and display order. Item keys are unique within a scenario but
     * repeat across scenarios, such as PACKAGE, so every lookup pairs a key with its scenario.
     * Each action reads only its scenario's part of Target; t.create() is null in an upgrade run.
     */
    private final Map<String, List<Check>> scenarios = Map.of(
            CREATE, List.of(
                    check("CLUSTER_NAME", "Cluster name", "No managed cluster has the name",
                            t -> checkNameFree(t.create())),
                    check("PACKAGE", "Server package", "The package is among the software packages",
                            t -> checkPackage(t.create().getRpmName())),
                    check("HOSTS", "Hosts", "Every host exists, is online and is in one zone only",
                            t -> checkHosts(t.create())),
                    check("PORTS", "Ports", "The SQL and RPC ports are free on every host",
                            t -> checkPorts(t.create())),
                    check("HOME_PATH", "Install folder", "The install folder is absent or empty on every host",
                            t -> checkHomePath(t.create())),
                    check("HOST_RESOURCE", "Host resources", "Every host has the memory and CPUs the parameters ask",
                            t -> checkResources(t.create())),
                    check("ROOT_PASSWORD", "Root password", "The root password follows the database password rule",
                            t -> SensitiveDataUtils.decryptObPasswdIfNeededThenValidateAndSet(t.create().getPassword(),
                                    plain -> { }, ErrorCodes.OB_CLUSTER_PASSWORD_INVALID)),
                    check("PRIMARY_CLUSTER", "Primary cluster",
                            "For a standby, the primary exists and signs in with its root@sys password",
                            t -> checkPrimary(t.create().getPrimaryClusterInfo()))),
            UPGRADE, List.of(
                    check("CLUSTER_STATUS", "Cluster status", "The cluster and all its servers are running",
                            t -> checkRunning(t.clusterId())),
                    check("VERSION", "Target version", "The target version is newer than the cluster's",
                            t -> checkNewer(t.upgrade().getDestVersion(), t.clusterId())),
                    check("PACKAGE", "Server packages",
                            "A package of the target version exists for the operating system of each zone",
                            t -> checkUpgradePackages(t.upgrade()))),
            CREATE_BINLOG, List.of(
                    check("CLUSTER_NAME", "Cluster name", "No binlog cluster has the name",
                            t -> checkBinlogNameFree(t.binlog().getName())),
                    check("PACKAGE", "Server package", "The binlog server package of the version is uploaded",
                            t -> checkBinlogPackage(t.binlog().getVersion())),
                    check("HOSTS", "Hosts", "Every host exists and is online",
                            t -> checkOnline(t.binlog().getHostIds())),
                    check("PORTS", "Ports", "The port is free on every host",
                            t -> checkPorts(t.binlog().getHostIds(), List.of(t.binlog().getPort()))),
                    check("PASSWORD", "Admin password", "The servers' admin password is not blank",
                            t -> ExceptionUtils.illegalArgs(StringUtils.isNotBlank(t.binlog().getPassword()),
                                    "the admin password is blank"))),
            MOVE_OUT_OBPROXY, List.of(
                    check("OBPROXY_STATUS", "Proxy status", "The cluster is unlocked, its proxies run",
                            t -> checkObproxiesRunning(t.clusterId()))));

    @Override
    public PreCheckResponse createObClusterPreCheck(CreateObClusterParam param) {
        // valueToTree builds a separate tree, so the stored JSON gets the encrypted password while
        // param keeps the plain one for this first run.
        ObjectNode json = objectMapper.valueToTree(param);
        json.put("password", encrypt(param.getPassword()));
        // Only rewritten when the primary info is present; the cast expects it to serialise as an
        // object.
        if (param.getPrimaryClusterInfo() != null) {
            ((ObjectNode) json.get("primaryClusterInfo")).put("rootSysPassword",
                    encrypt(param.getPrimaryClusterInfo().getRootSysPassword()));
        }
        // The first run checks the plain param directly, and reruns use the stored copy once
        // decrypted.
        return start(CREATE, json, new Target(param, null, null, null));
    }

    @Override
    public PreCheckResponse upgradeObClusterPreCheck(UpgradeObClusterParam param, Long clusterId) {
        // An unknown cluster fails here, before any context row is saved.
        clusterDaoManager.nullSafeGetCluster(clusterId);
        // Upgrade parameters carry no secret and are stored as they are.
        return start(UPGRADE, objectMapper.valueToTree(param), new Target(null, param, clusterId, null));
    }

    @Override
    public PreCheckResponse createBinlogClusterPreCheck(CreateBinlogClusterRequest request) {
        ObjectNode json = objectMapper.valueToTree(request);
        json.put("password", encrypt(request.getPassword()));
        return start(CREATE_BINLOG, json, new Target(null, null, null, request));
    }

    @Override
    public List<PreCheckItemParam> getPreCheckItems(String scenario) {
        // A null or unknown scenario is refused by checks.
        return checks(scenario).stream().map(Check::item).toList();
    }

    @Override
    public PreCheckResponse getPreCheckItemResult(String checkId, List<String> itemKeys) {
        PreCheckContextEntity context = nullSafeGetContext(checkId);
        // itemKeys narrows the listed items, but the overall status still covers every row.
        return response(context, statusRepository.findByCheckIdOrderById(checkId), itemKeys);
    }

    @Override
    public PreCheckResponse retryPreCheck(String checkId, List<String> itemKeys) {
        PreCheckContextEntity context = nullSafeGetContext(checkId);
        List<PreCheckStatusEntity> rows = statusRepository.findByCheckIdOrderById(checkId);
        // Built once from the stored params and shared by every rerun check.
        Target target = target(context);
        // Only the selected rows rerun, and a rerun overwrites a SKIPPED status with the new
        // result.
        for (PreCheckStatusEntity row : select(checkId, rows, itemKeys)) {
            run(check(context.getScenario(), row.getItemKey()), target, row);
        }
        // All rows are saved, and the overall status in the answer is computed from all of them.
        statusRepository.saveAll(rows);
        return response(context, rows, itemKeys);
    }

    @Override
    public void skipPreCheck(String checkId, String itemKey) {
        // An unknown check id fails first; select then refuses an unknown key, so get(0) always
        // finds a row.
        nullSafeGetContext(checkId);
        PreCheckStatusEntity row = select(checkId, statusRepository.findByCheckIdOrderById(checkId),
                List.of(itemKey)).get(0);
        // overall counts only FAILED rows, so skipping every failed item turns the run's overall
        // status to PASSED.
        row.setStatus(PreCheckStatus.SKIPPED);
        statusRepository.save(row);
    }

    /** Records the run and its context, runs every check of the scenario and answers the run. */
    private PreCheckResponse start(String scenario, JsonNode params, Target target) {
        PreCheckContextEntity context = new PreCheckContextEntity();
        context.setCheckId(UUID.randomUUID().toString());
        context.setScenario(scenario);
        // The cluster id for upgrade and move-out, null for the two create scenarios.
        context.setResourceId(target.clusterId());
        // Kept as JSON text, which target parses back on rerun.
        context.setParams(params.toString());
        context.setCreateTime(OffsetDateTime.now());
        contextRepository.save(context);
        List<PreCheckStatusEntity> rows = new ArrayList<>();
        for (Check check : checks(scenario)) {
            PreCheckStatusEntity row = new PreCheckStatusEntity();
            row.setCheckId(context.getCheckId());
            row.setItemKey(check.item().getKey());
            row.setCreateTime(context.getCreateTime());
            // Checks run one after another, and a failing check does not stop the later ones.
            run(check, target, row);
            rows.add(row);
        }
        statusRepository.saveAll(rows);
        log.info("Pre-check {} of {}: {}", context.getCheckId(), scenario, overall(rows));
        // An empty key list selects every row.
        return response(context, rows, List.of());
    }

    private void run(Check check, Target target, PreCheckStatusEntity row) {
        // Only RuntimeException is caught, so anything else leaves the item without a status.
        try {
            check.action().accept(target);
            row.setStatus(PreCheckStatus.PASSED);
            // Clears a message left by an earlier failed run.
            row.setMessage(null);
        } catch (RuntimeException e) {
            // An OcpException is translated from its error code and arguments; others keep their
            // raw message, cut by abbreviate to 1024 characters.
            String message = e instanceof OcpException o
                    ? i18nService.i18n(o.getErrorCode().getKey(), o.getArgs()) : e.getMessage();
            row.setStatus(PreCheckStatus.FAILED);
            row.setMessage(StringUtils.abbreviate(message, 1024));
        }
    }

    private PreCheckResponse response(PreCheckContextEntity context, List<PreCheckStatusEntity> rows,
            List<String> itemKeys) {
        // Rows keep the order of rows, and each display name comes from the scenario's check
        // definition.
        List<PreCheckResponse.Item> items = select(context.getCheckId(), rows, itemKeys).stream()
                .map(r -> new PreCheckResponse.Item(r.getItemKey(),
                        check(context.getScenario(), r.getItemKey()).item().getName(), r.getStatus(), r.getMessage()))
                .toList();
        return new PreCheckResponse(context.getCheckId(), context.getScenario(), overall(rows), items);
    }

    private static PreCheckStatus overall(List<PreCheckStatusEntity> rows) {
        // PASSED covers runs whose only other rows are SKIPPED, and a run with no rows.
        return rows.stream().anyMatch(r -> r.getStatus() == PreCheckStatus.FAILED) ? PreCheckStatus.FAILED
                : PreCheckStatus.PASSED;
    }

    /** The rows of the keys; an unknown key is refused. */
    private static List<PreCheckStatusEntity> select(String checkId, List<PreCheckStatusEntity> rows,
            List<String> itemKeys) {
        // A null or empty list means every row.
        if (itemKeys == null || itemKeys.isEmpty()) {
            return rows;
        }
        for (String key : itemKeys) {
            // Every key is checked before filtering, so one unknown key fails the call with
            // PRECHECK_ITEM_NOT_FOUND.
            ExceptionUtils.notFound(rows.stream().anyMatch(r -> r.getItemKey().equals(key)),
                    ErrorCodes.PRECHECK_ITEM_NOT_FOUND, checkId, key);
        }
        // Keeps row order, not key order; a key given twice does not repeat its row.
        return rows.stream().filter(r -> itemKeys.contains(r.getItemKey())).toList();
    }

    private List<Check> checks(String scenario) {
        // get on a map made by Map.of throws NullPointerException for a null key, so null is
        // turned into a missing scenario first.
        List<Check> checks = scenario == null ? null : scenarios.get(scenario);
        ExceptionUtils.illegalArgs(checks != null, ErrorCodes.PRECHECK_SCENARIO_INVALID, scenario);
        return checks;
    }

    private Check check(String scenario, String key) {
        // orElseThrow raises NoSuchElementException if a stored row's key is not among the
        // scenario's checks.
        return checks(scenario).stream().filter(c -> c.item().getKey().equals(key)).findFirst().orElseThrow();
    }

    private PreCheckContextEntity nullSafeGetContext(String checkId) {
        return contextRepository.findById(checkId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.PRECHECK_NOT_FOUND, checkId));
    }

    /** The parameters of a run as kept, the secrets decrypted. */
    @SneakyThrows
    private Target target(PreCheckContextEntity context) {
        // Move-out stores no parameters, only the cluster id in resourceId.
        if (MOVE_OUT_OBPROXY.equals(context.getScenario())) {
            return new Target(null, null, context.getResourceId(), null);
        }
        if (UPGRADE.equals(context.getScenario())) {
            return new Target(null, objectMapper.readValue(context.getParams(), UpgradeObClusterParam.class),
                    context.getResourceId(), null);
        }
        if (CREATE_BINLOG.equals(context.getScenario())) {
            var request = objectMapper.readValue(context.getParams(), CreateBinlogClusterRequest.class);
            // The stored password and the request's setter are passed together, so the request
            // gets its decrypted password back.
            SensitiveDataUtils.decryptAndSetIfNeeded(request.getPassword(), request::setPassword);
            return new Target(null, null, null, request);
        }
        // Any other scenario is read as cluster creation.
        CreateObClusterParam param = objectMapper.readValue(context.getParams(), CreateObClusterParam.class);
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getPassword(), param::setPassword);
        // The primary's root@sys password is handled only when primaryClusterInfo is present.
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(param.getPrimaryClusterInfo(),
                CreateObClusterParam.PrimaryClusterInfo::getRootSysPassword,
                plain -> param.getPrimaryClusterInfo().setRootSysPassword(plain));
        return new Target(param, null, null, null);
    }

    @SneakyThrows
    private String encrypt(String plain) {
        // Uses the public key of the sensitive-data decryptor, so stored JSON holds no plain
        // password; null stays null.
        return plain == null ? null
                : OcpRSAUtils.encrypt(sensitiveDataDecryptor.getSensitiveDataPublicKey().getPublicKey(), plain);
    }

    private void checkNameFree(CreateObClusterParam param) {
        if (clusterRepository.findByName(param.getName()).isPresent()) {
            throw new OcpException(ErrorCodes.PRECHECK_CLUSTER_NAME_EXISTS, param.getName());
        }
    }

    private void checkPackage(String rpmName) {
        // Fails with SOFTWARE_PACKAGE_NOT_FOUND when no package has that exact name.
        ExceptionUtils.notFound(packageRepository.existsByName(rpmName), ErrorCodes.SOFTWARE_PACKAGE_NOT_FOUND,
                rpmName);
    }

    /**
     * Host ids of all zones in zone order with duplicates kept, which checkHosts counts.
     */
    private static List<Long> hostIds(CreateObClusterParam param) {
        return param.getZones().stream().flatMap(z -> z.getHostIds().stream()).toList();
    }

    private List<HostEntity> hosts(CreateObClusterParam param) {
        // Each host is looked up once even if listed in several zones; an unknown id fails the
        // item.
        return hostIds(param).stream().distinct().map(hostService::nullSafeGetHostEntity).toList();
    }

    private void checkHosts(CreateObClusterParam param) {
        for (HostEntity host : hosts(param)) {
            checkOnline(host);
            // A host listed in two zones has frequency 2 and fails with PRECHECK_HOST_IN_ZONES.
            ExceptionUtils.illegalArgs(Collections.frequency(hostIds(param), host.getId()) == 1,
                    ErrorCodes.PRECHECK_HOST_IN_ZONES, host.getInnerIpAddress());
        }
    }

    private void checkBinlogNameFree(String name) {
        ExceptionUtils.illegalArgs(!binlogClusterRepository.existsByName(name), "binlog cluster " + name + " exists");
    }

    private void checkObproxiesRunning(Long id) {
        obproxyServersSubtask.nullSafeGetUnlocked(id);
        // The first server that is not RUNNING fails the item with its IP and status.
        obproxyServerRepository.findByClusterIdOrderById(id).forEach(s -> ExceptionUtils.illegalArgs(
                s.getStatus() == ObproxyServerStatus.RUNNING, s.getIp() + " is " + s.getStatus()));
    }

    private void checkBinlogPackage(String version) {
        binlogServersSubtask.nullSafeGetPackage(version);
    }

    private void checkOnline(List<Long> hostIds) {
        // Stops at the first unknown or offline host.
        hostIds.forEach(id -> checkOnline(hostService.nullSafeGetHostEntity(id)));
    }

    private static void checkOnline(HostEntity host) {
        ExceptionUtils.illegalArgs(host.getStatus() == HostStatus.ONLINE, ErrorCodes.COMPUTE_HOST_STATUS_INVALID,
                host.getInnerIpAddress(), host.getStatus(), "a server runs only on an online host");
    }

    private void checkPorts(CreateObClusterParam param) {
        // Both ports are checked on each distinct host in one batch call.
        checkPorts(hosts(param).stream().map(HostEntity::getId).toList(), List.of(param.getSqlPort(),
                param.getRpcPort()));
    }

    private void checkPorts(List<Long> hostIds, List<Integer> ports) {
        BatchCheckPortOccupiedRequest request = new BatchCheckPortOccupiedRequest();
        request.setHostIds(hostIds);
        request.setPorts(ports);
        // The first occupied result fails the item with its host address and occupied ports.
        for (CheckHostPortOccupiedResult result : hostService.batchCheckPortOccupied(request)) {
            ExceptionUtils.illegalArgs(!result.isOccupied(), ErrorCodes.PRECHECK_PORT_OCCUPIED,
                    result.getInnerIpAddress(), result.getOccupiedPorts());
        }
    }

    private void checkHomePath(CreateObClusterParam param) {
        for (HostEntity host : hosts(param)) {
            // Asks the agent about the one path and reads the first element of its answer array.
            JsonNode folder = agentClient.post(host.getInnerIpAddress(), "host/directories",
                    Map.of("paths", List.of(param.getHomePath()))).path(0);
            // Passes when the folder is absent or empty. A missing field reads as false, so an
            // answer without exists also passes.
            ExceptionUtils.illegalArgs(!folder.path("exists").asBoolean() || folder.path("empty").asBoolean(),
                    ErrorCodes.PRECHECK_DIRECTORY_NOT_EMPTY, host.getInnerIpAddress(), param.getHomePath());
        }
    }

    /** memory_limit and cpu_count against the host facts; 0 asks nothing. */
    private void checkResources(CreateObClusterParam param) {
        // Null parameters are treated as none.
        Map<String, String> parameters = param.getParameters() == null ? Map.of() : param.getParameters();
        // Trimmed and upper-cased, so 8g and 8G read alike; blank text asks nothing.
        String memory = StringUtils.upperCase(StringUtils.trimToNull(parameters.get("memory_limit")));
        // A bare unit letter gets B appended for DataSize, so 8G becomes 8GB, which is 8192
        // megabytes. A number with no unit is read as bytes.
        long memoryMb = memory == null ? 0 : DataSize.parse(memory.matches(".*[KMGT]") ? memory + "B" : memory)
                .toMegabytes();
        // A blank or missing cpu_count asks 0; text that is not a number throws
        // NumberFormatException, which fails the item.
        int cpus = Integer.parseInt(StringUtils.defaultIfBlank(parameters.get("cpu_count"), "0").trim());
        for (HostEntity host : hosts(param)) {
            // Host memory is floored to whole megabytes, and unknown memory or CPUs count as 0,
            // which fails any positive requirement.
            long hostMb = host.getMemoryBytes() == null ? 0 : host.getMemoryBytes() / (1024 * 1024);
            int hostCpus = host.getCpuCount() == null ? 0 : host.getCpuCount();
            ExceptionUtils.illegalArgs(hostMb >= memoryMb, ErrorCodes.PRECHECK_HOST_MEMORY_SHORT,
                    host.getInnerIpAddress(), hostMb, memoryMb);
            ExceptionUtils.illegalArgs(hostCpus >= cpus, ErrorCodes.PRECHECK_HOST_CPU_SHORT,
                    host.getInnerIpAddress(), hostCpus, cpus);
        }
    }

    /** Signs in to the primary of a standby as root@sys with the given password. */
    private void checkPrimary(CreateObClusterParam.PrimaryClusterInfo primary) {
        // Nothing to check without a primary cluster id.
        if (primary == null || primary.getClusterId() == null) {
            return;
        }
        // Takes the connection properties of the system root operator and builds a second operator
        // from them with the given password, so the sign-in targets the same cluster.
        ObOperator operator = operatorFactory.createObOperator(primary.getClusterId());
        new ObOperator(operator.getConnectProperties().withPassword(primary.getRootSysPassword()))
                .query("SELECT 1", Integer.class);
    }

    private void checkRunning(Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ExceptionUtils.illegalArgs(cluster.getStatus() == ObClusterStatus.RUNNING,
                ErrorCodes.OB_CLUSTER_STATUS_INVALID, cluster.getName(), cluster.getStatus(),
                "only a running cluster can be upgraded");
        // The first server that is not RUNNING fails the item with its address and status.
        for (ObServerEntity server : clusterDaoManager.listServers(cluster.getId())) {
            ExceptionUtils.illegalArgs(server.getStatus() == ObServerStatus.RUNNING,
                    ErrorCodes.PRECHECK_SERVER_NOT_RUNNING, server.getIp(), server.getPort(), cluster.getName(),
                    server.getStatus());
        }
    }

    private void checkNewer(String destVersion, Long clusterId) {
        String version = clusterDaoManager.nullSafeGetCluster(clusterId).getObVersion();
        // Strictly newer: the same version as the cluster's fails.
        ExceptionUtils.illegalArgs(Version.parse(destVersion).isGreaterThan(Version.parse(version)),
                ErrorCodes.PRECHECK_VERSION_NOT_NEWER, destVersion, version);
    }

    /** For each zone entry, a package of the target version for its operating system. */
    private void checkUpgradePackages(UpgradeObClusterParam param) {
        ExceptionUtils.illegalArgs(param.getZoneRpmList() != null && !param.getZoneRpmList().isEmpty(),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "zoneRpmList is empty");
        for (UpgradeObClusterParam.ZoneRpm zone : param.getZoneRpmList()) {
            // Query by example matches only the non-null fields, so a zone without an rpm name
            // accepts any package of that version and system; the error then shows it as *.
            SoftwarePackageEntity probe = new SoftwarePackageEntity();
            probe.setVersion(param.getDestVersion());
            probe.setOperatingSystem(zone.getPackageOperatingSystem());
            probe.setName(zone.getRpmName());
            ExceptionUtils.notFound(packageRepository.exists(Example.of(probe)),
                    ErrorCodes.PRECHECK_UPGRADE_PACKAGE_NOT_FOUND, param.getDestVersion(),
                    zone.getPackageOperatingSystem(), StringUtils.defaultString(zone.getRpmName(), "*"));
        }
    }

    private static Check check(String key, String name, String description, Consumer<Target> action) {
        return new Check(new PreCheckItemParam(key, name, description), action);
    }

    /** An item of a scenario and what it checks. */
    private record Check(PreCheckItemParam item, Consumer<Target> action) {}

    /** What a run checks: the parameters of its scenario, and the cluster it is about. */
    private record Target(CreateObClusterParam create, UpgradeObClusterParam upgrade, Long clusterId,
            CreateBinlogClusterRequest binlog) {}

    @Override
    public PreCheckResponse moveOutObproxyClusterPreCheck(ObproxyMoveOutParam param, Long id) {
        // Checks that the proxy cluster exists before recording the run. The stored params are an
        // empty JSON object, and the cluster id alone is kept, in resourceId.
        obproxyServersSubtask.nullSafeGetCluster(id);
        return start(MOVE_OUT_OBPROXY, objectMapper.createObjectNode(), new Target(null, null, id, null));
    }
}
