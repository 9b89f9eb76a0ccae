/*
 * Manages the database clusters each proxy cluster links to, along with the proxysys and proxyro
 * passwords, client SSL and the removal of a proxy cluster. Deleting links, checking sign-in and
 * listing relations run at once. Linking, password and SSL changes and move-out go through submit,
 * which puts an action and comma-joined proxy cluster ids in a task context and lists this class
 * as the first subtask. The task engine then calls run, which dispatches on the action for each
 * cluster in turn. Each configuration change reaches the proxies through push, which writes only
 * to servers whose status is RUNNING.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.ai.client.LargeModelClient;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.certificate.CertificateService;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyPasswordParam;
import com.veldevel.ocp.obproxyops.param.ChangeProxyroPasswordParam;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.EnableObproxySSLParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/** Proxy clusters' links, passwords, SSL, move-out, status analysis. */
@Service
@RequiredArgsConstructor
public class ObproxyLinkService implements Subtask {

    /**
     * Files are written per proxy server below /home/admin/obproxy_<sqlPort>; for port 2883 the CA
     * certificate goes to /home/admin/obproxy_2883/ssl/ca.pem.
     */
    private static final Map<FileKind, String> SSL_FILES = Map.of(FileKind.CA_CERTIFICATE, "/ssl/ca.pem",
            FileKind.CERTIFICATE, "/ssl/server-cert.pem", FileKind.PRIVATE_KEY, "/ssl/server-key.pem");
    /**
     * Name of the proxy parameter that the ssl step stores in the metadb and pushes to switch
     * client SSL on or off.
     */
    private static final String SSL = "enable_client_ssl";

    private final ObproxyServersSubtask servers;
    private final ObproxyClusterRepository clusterRepository;
    private final ObproxyServerRepository serverRepository;
    private final ObproxyObLinkRepository linkRepository;
    private final ObproxyParameterRepository parameterRepository;
    private final ClusterService clusterService;
    private final SystemRootObOperatorFactory operatorFactory;
    private final CredentialService credentialService;
    private final CertificateService certificateService;
    private final HostAgentClient agent;
    private final LargeModelClient largeModelClient;
    private final TaskInstanceManager taskInstanceManager;

    public void deleteObLinks(Long id, String obClusterName) {
        // The cluster is loaded before any deletion; after every link with that database cluster
        // name is removed, the configuration from servers.config is pushed.
        ObproxyClusterEntity cluster = servers.nullSafeGetUnlocked(id);
        linkRepository.deleteAll(linkRepository.findByClusterId(id).stream()
                .filter(l -> l.getObClusterName().equals(obClusterName)).toList());
        push(cluster, servers.config(cluster));
    }

    public void batchDeleteObLinks(DeleteObLinkParam param) {
        param.getObproxyClusterIds().forEach(id -> deleteObLinks(id, param.getObClusterName()));
    }

    public TaskInstance addObLinks(Long id, List<ObLinkParam> links) {
        return link(List.of(id), links);
    }

    public TaskInstance batchAddObLink(AddObLinkParam param) {
        return link(param.getObproxyClusterIds(), param.getObLinks());
    }

    /** A task checking that proxyro signs in to each database cluster, linking it, pushing the list. */
    private TaskInstance link(List<Long> ids, List<ObLinkParam> links) {
        // Database cluster ids are resolved now and stored as a comma-joined string such as "4,9",
        // which run splits back; the sign-in check waits for the task.
        return submit("Link database clusters to", ids, Map.of("action", "link", "obClusterIds", links.stream()
                .map(l -> clusterService.getBasicClusterInfo(l.getObClusterId()).getId().toString())
                .collect(Collectors.joining(","))), List.of());
    }

    public CheckObLinkResult<ClusterInfo> checkObLinksWhenCreate(CheckObLinkParam param) {
        // No proxy cluster exists yet, so the null id makes every existing link to a requested
        // database cluster count.
        return check(null, param.getObClusterIds(), param.getProxyroPassword());
    }

    public CheckObLinkResult<ClusterInfo> checkObLinkForObproxy(Long id, CheckObLinkParam param) {
        return check(servers.nullSafeGetCluster(id).getId(), param.getObClusterIds(), param.getProxyroPassword());
    }

    /** Whether proxyro signs in to every cluster. */
    private CheckObLinkResult<ClusterInfo> check(Long id, List<Long> obClusterIds, String password) {
        // A null id list is treated as empty, which yields passed true, no failure reason and an
        // empty cluster list.
        List<Long> ids = ListUtils.emptyIfNull(obClusterIds);
        List<ObproxyObLinkEntity> links = linkRepository.findAll();
        CheckObLinkResult<ClusterInfo> result = new CheckObLinkResult<>();
        // Every cluster is tried even after a failure; the messages are joined with "; " and an
        // empty join becomes null, so passed is true exactly when every sign-in worked.
        result.setFailedReason(StringUtils.trimToNull(ids.stream().map(obClusterId -> proxyroFailure(obClusterId,
                password)).filter(Objects::nonNull).collect(Collectors.joining("; "))));
        result.setPassed(result.getFailedReason() == null);
        // Keeps the requested database clusters that some other proxy cluster already links to,
        // ignoring links owned by the one being checked.
        result.setObproxyClusters(ids.stream().filter(obClusterId -> links.stream().anyMatch(l -> l.getObClusterId()
                .equals(obClusterId) && !l.getClusterId().equals(id))).map(clusterService::getBasicClusterInfo)
                .toList());
        return result;
    }

    /** Why proxyro@sys does not sign in to the cluster with the password. */
    private String proxyroFailure(Long obClusterId, String password) {
        try {
            // Reuses the connection properties of the factory's operator for that cluster,
            // swapping only user and password, and runs SELECT 1 as the sign-in probe.
            new ObOperator(operatorFactory.createObOperator(obClusterId).getConnectProperties().toBuilder()
                    .username("proxyro").password(password).build()).query("SELECT 1", Integer.class);
            return null;
        } catch (RuntimeException e) {
            // The cause's message is preferred, giving for example "cluster 4: <message>"; only
            // runtime exceptions are caught.
            return "cluster " + obClusterId + ": " + (e.getCause() == null ? e : e.getCause()).getMessage();
        }
    }

    public ProxyroRelationResource getProxyroRelations(Long id) {
        ProxyroRelationResource resource = new ProxyroRelationResource();
        // Keys are the database cluster names this proxy cluster links to. Each maps to the names
        // of all proxy clusters linked to the same database cluster id, this one included.
        // Collectors.toMap throws if two of its links share a name.
        resource.setObproxyClustersByObCluster(linkRepository.findByClusterId(servers.nullSafeGetCluster(id).getId())
                .stream().collect(Collectors.toMap(ObproxyObLinkEntity::getObClusterName, link -> linkRepository
                        .findAll().stream().filter(l -> l.getObClusterId().equals(link.getObClusterId()))
                        .map(l -> servers.nullSafeGetCluster(l.getClusterId()).getName()).toList())));
        return resource;
    }

    public TaskInstance changeProxysysPassword(Long id, ChangeObproxyPasswordParam param) {
        // The proxysys password changes only on the proxy servers and in the cluster record, not
        // on any database cluster.
        return password("proxysys", id, param.getNewPassword(), List.of());
    }

    public TaskInstance changeProxyroPassword(Long id, ChangeProxyroPasswordParam param) {
        return changeProxyroPassword(id, param, List.of());
    }

    /** A task giving proxyro the password on the linked database clusters and their proxies. */
    public TaskInstance changeProxyroPassword(Long id, ChangeProxyroPasswordParam param,
            List<Class<? extends Subtask>> further) {
        return password("proxyro", id, param.getProxyroPassword(), further);
    }

    private TaskInstance password(String user, Long id, String password, List<Class<? extends Subtask>> further) {
        // The password is encrypted before it enters the context, and the action is the user name
        // itself, which run matches.
        return submit("Change " + user + " password of", List.of(id), Map.of("action", user, "password",
                credentialService.encrypt(password)), further);
    }

    public List<String> updateProxyroPassword(String obClusterName, String password) {
        // Finds each proxy cluster linked to a database cluster of that name, once each because of
        // distinct, and returns their names.
        return clusterRepository.findAllById(linkRepository.findAll().stream().filter(l -> l.getObClusterName()
                .equals(obClusterName)).map(ObproxyObLinkEntity::getClusterId).distinct().toList()).stream()
                .map(cluster -> setProxyro(cluster, password)).toList();
    }

    private String setProxyro(ObproxyClusterEntity cluster, String password) {
        // The record keeps the encrypted password and is saved before the plain password is pushed
        // as observer_sys_password.
        cluster.setProxyroPassword(credentialService.encrypt(password));
        push(clusterRepository.save(cluster), Map.of("observer_sys_password", password));
        return cluster.getName();
    }

    public TaskInstance enableSSL(Long id, EnableObproxySSLParam param) {
        return ssl("Enable SSL of", id, param.getCertificateGroupId(), false);
    }

    public TaskInstance updateSSLCertificates(Long id, EnableObproxySSLParam param) {
        return ssl("Update SSL certificates of", id, param.getCertificateGroupId(), true);
    }

    public TaskInstance disableSSL(Long id) {
        return ssl("Disable SSL of", id, null, true);
    }

    /** A task writing the group's files on the proxies, then setting SSL. */
    private TaskInstance ssl(String name, Long id, Long groupId, boolean enabled) {
        ObproxyClusterEntity cluster = servers.nullSafeGetCluster(id);
        // The flag names the state required now. Enable needs SSL off, and a null flag counts as
        // off; update and disable need it on. Otherwise the matching error code is thrown with the
        // cluster name and current group id.
        ExceptionUtils.illegalArgs(enabled == Boolean.TRUE.equals(cluster.getSslEnabled()), enabled
                ? ErrorCodes.OB_SSL_NOT_ENABLED : ErrorCodes.OB_SSL_ALREADY_ENABLED, cluster.getName(),
                cluster.getCertificateGroupId());
        // A HashMap is used because disable passes a null group id, which Map.of rejects.
        Map<String, Object> values = new HashMap<>(Map.of("action", "ssl"));
        values.put("certificateGroupId", groupId);
        return submit(name, List.of(id), values, List.of());
    }

    /** Moving out forgets the cluster's records. */
    public TaskInstance moveOutObproxyCluster(Long id, ObproxyMoveOutParam param) {
        // The task runs the last branch of run, which deletes the cluster's servers, links and
        // parameters and then the cluster itself.
        return submit("Move out", List.of(id), Map.of("action", "moveOut"), List.of());
    }

    /** Streams the AI assistant's explanation of the cluster's state. */
    public Flux<ServerSentEvent<String>> analyzeObProxyClusterStatus(Long id, ObProxyStatusAnalyzeParam param) {
        ObproxyClusterEntity cluster = servers.nullSafeGetCluster(id);
        String name = "Proxy cluster " + cluster.getName();
        // The prompt gives the cluster status, then one line per server in id order, such as
        // "Server <ip>:<sqlPort> of Proxy cluster <name> is <status>."
        return largeModelClient.analyze(ErrorCodes.OB_CLUSTER_LARGE_MODEL_NOT_CONFIGURED, cluster.getName(),
                "Which servers of " + name + " are abnormal, and why?", name + " is " + cluster.getStatus() + "."
                        + serverRepository.findByClusterIdOrderById(id).stream().map(s -> String.format(
                                "%nServer %s:%d of %s is %s.", s.getIp(), s.getSqlPort(), name, s.getStatus()))
                        .collect(Collectors.joining()));
    }

    private TaskInstance submit(String name, List<Long> ids, Map<String, ?> values,
            List<Class<? extends Subtask>> further) {
        Map<String, Object> context = new HashMap<>(values);
        // Each id is resolved through servers.nullSafeGetUnlocked before submitting; ids 3 and 5
        // give "3,5" and a task named, for example, "Move out obproxy clusters 3,5".
        context.put("clusterIds", ids.stream().map(id -> servers.nullSafeGetUnlocked(id).getId().toString())
                .collect(Collectors.joining(",")));
        // This class comes first, so run handles the action before any extra subtasks that callers
        // pass in.
        List<Class<? extends Subtask>> subtasks = new ArrayList<>(List.of(ObproxyLinkService.class));
        subtasks.addAll(further);
        return taskInstanceManager.submit(name + " obproxy clusters " + context.get("clusterIds"), context,
                subtasks);
    }

    @Override
    public void run(TaskContext context) {
        String action = context.get("action");
        // The context holds the encrypted password; it is decrypted once and reused for every
        // cluster.
        String password = context.get("password") == null ? null : credentialService.decrypt(context.get("password"));
        for (String id : context.get("clusterIds").split(",")) {
            ObproxyClusterEntity cluster = servers.nullSafeGetCluster(Long.valueOf(id));
            if (action.equals("link")) {
                link(cluster, context.get("obClusterIds").split(","));
            } else if (action.equals("proxysys")) {
                // The plain password is pushed first, and the record keeps the still-encrypted
                // context value, saved only after the push returns.
                push(cluster, Map.of("obproxy_sys_password", password));
                cluster.setPassword(context.get("password"));
                clusterRepository.save(cluster);
            } else if (action.equals("proxyro")) {
                // For each linked database cluster, the password is set there, saved through
                // credentialService and pushed to every proxy cluster linked to that database
                // cluster.
                for (var link : linkRepository.findByClusterId(cluster.getId())) {
                    operatorFactory.createObOperator(link.getObClusterId()).ocpConfig().setProxyroPasswd(password);
                    credentialService.saveObPassword(link.getObClusterName(), "sys", "proxyro", password);
                    updateProxyroPassword(link.getObClusterName(), password);
                }
                // Runs even when there are no links, so this cluster's password still changes;
                // with links, it repeats what updateProxyroPassword did.
                setProxyro(cluster, password);
            } else if (action.equals("ssl")) {
                ssl(cluster, context.getLong("certificateGroupId"));
            } else {
                // Any action not matched above lands here, and only moveOut submits one; the
                // cluster row is deleted last, after its dependent rows.
                serverRepository.deleteAll(serverRepository.findByClusterIdOrderById(cluster.getId()));
                linkRepository.deleteAll(linkRepository.findByClusterId(cluster.getId()));
                parameterRepository.deleteAll(parameterRepository.findByClusterId(cluster.getId()));
                clusterRepository.delete(cluster);
            }
            // The log line is written after each cluster's step, so a failure leaves the earlier
            // clusters done.
            context.log("{} of obproxy cluster {}: done", action, cluster.getName());
        }
    }

    private void link(ObproxyClusterEntity cluster, String[] obClusterIds) {
        // Existing links are read once, and a database cluster that is already linked is not saved
        // again.
        List<ObproxyObLinkEntity> links = linkRepository.findByClusterId(cluster.getId());
        for (String obClusterId : obClusterIds) {
            ClusterInfo obCluster = clusterService.getBasicClusterInfo(Long.valueOf(obClusterId));
            // Signs in with the cluster's stored proxyro password; the first failure throws and
            // skips the remaining ids and the push.
            String failure = proxyroFailure(obCluster.getId(), servers.plain(cluster.getProxyroPassword()));
            ExceptionUtils.illegalArgs(failure == null, "proxyro does not sign in to " + failure);
            if (links.stream().noneMatch(l -> l.getObClusterId().equals(obCluster.getId()))) {
                saveLink(cluster.getId(), obCluster.getId(), obCluster.getName());
            }
        }
        push(cluster, servers.config(cluster));
    }

    /**
     * Stores a link row only: unlike link, it neither checks sign-in nor pushes configuration.
     */
    void saveLink(Long clusterId, Long obClusterId, String obClusterName) {
        ObproxyObLinkEntity link = new ObproxyObLinkEntity();
        link.setClusterId(clusterId);
        link.setObClusterId(obClusterId);
        link.setObClusterName(obClusterName);
        linkRepository.save(link);
    }

    private void ssl(ObproxyClusterEntity cluster, Long groupId) {
        // Disabling uses an empty map, so every file is written with null content, as is any kind
        // that the group lacks.
        Map<FileKind, byte[]> files = groupId == null ? Map.of() : certificateService.getFileContents(groupId);
        for (var server : serverRepository.findByClusterIdOrderById(cluster.getId())) {
            // Files go to every server regardless of status, unlike push, which reaches only
            // running ones.
            SSL_FILES.forEach((kind, file) -> agent.writeFile(server.getIp(), "/home/admin/obproxy_"
                    + server.getSqlPort() + file, files.containsKey(kind)
                    ? new String(files.get(kind), StandardCharsets.UTF_8) : null));
        }
        // Reuses an existing enable_client_ssl row or creates one; the value is "true" with a
        // group and "false" without.
        ObproxyParameterEntity parameter = parameterRepository.findByClusterId(cluster.getId()).stream()
                .filter(p -> p.getName().equals(SSL)).findFirst().orElseGet(ObproxyParameterEntity::new);
        parameter.setClusterId(cluster.getId());
        parameter.setName(SSL);
        parameter.setValue(String.valueOf(groupId != null));
        parameterRepository.save(parameter);
        push(cluster, Map.of(SSL, parameter.getValue()));
        // The cluster flags change only after the files and parameter are in place, so the state
        // check in the public ssl method sees the new state only once this step has finished.
        cluster.setSslEnabled(groupId != null);
        cluster.setCertificateGroupId(groupId);
        clusterRepository.save(cluster);
    }

    private void push(ObproxyClusterEntity cluster, Map<String, String> values) {
        for (var server : serverRepository.findByClusterIdOrderById(cluster.getId())) {
            // Servers in any other status are skipped and do not receive the values.
            if (server.getStatus() == ObproxyServerStatus.RUNNING) {
                servers.proxysys(cluster, server).set(values);
            }
        }
    }
}
