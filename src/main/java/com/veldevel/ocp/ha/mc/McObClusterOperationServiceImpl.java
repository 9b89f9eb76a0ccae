/*
 * Works out a cluster's multi-cluster role from what the database reports through the standby
 * operator, matched by cluster id against the peer platforms' metadbs. It runs the standby-side
 * half of switchover, failover and disconnect. A pre-check gathers local check items and, when
 * wanted, asks the peer holding the primary to run primaryCheck through the replication task
 * client. submit refuses a failed pre-check and queues a task: an optional subtask calling the
 * peer's operation, then the local subtask. The peer is addressed by HANDLER plus a method name,
 * naming primaryCheck, switchoverToStandby or removeStandby.
 */
package com.veldevel.ocp.ha.mc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.connection.OcpMetadbConnectors;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.mc.task.BecomePrimarySubtask;
import com.veldevel.ocp.ha.mc.task.PeerOperationSubtask;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult.CheckItem;
import com.veldevel.ocp.obops.common.model.UpgradePath;
import com.veldevel.ocp.obops.common.param.DisconnectStandbyClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obops.internal.cluster.ClusterOperationServiceImpl;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;
import com.veldevel.ocp.obops.internal.cluster.task.FailoverToPrimarySubtask;
import com.veldevel.ocp.obsdk.operator.StandbyOperator;
import com.veldevel.ocp.obsdk.operator.StandbyOperator.ClusterRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Service;

/** Multi-cluster mode: standby clusters whose primary a peer platform manages (reached by replication tasks). */
@Service
@RequiredArgsConstructor
public class McObClusterOperationServiceImpl implements McObClusterOperationService {

    /**
     * Role text the database reports for a standby. primaryOnPeer and the pre-check compare the
     * reported role with it.
     */
    private static final String PHYSICAL_STANDBY = "PHYSICAL STANDBY";
    /**
     * Prefix of the handler strings sent to a peer; a method name of this class is appended to it.
     */
    private static final String HANDLER = "mcObClusterOperationServiceImpl.";

    private final OcpClusterProperty ocpClusterProperty;
    private final ClusterOperationServiceImpl clusterOperationService;
    private final StandbyClusterManager standbyClusterManager;
    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterRepository clusterRepository;
    private final TaskInstanceManager taskInstanceManager;
    /**
     * Calls a named handler on a peer given the peer's id and returns the reply. preCheck converts
     * that reply with objectMapper.
     */
    private final ReplicationTaskClient replicationTaskClient;
    private final ObjectMapper objectMapper;

    /** A cluster that platform peerId manages (its id there). */
    public record PeerCluster(Long peerId, Long id) {}

    /** The cluster of that cluster id (obClusterId) that a peer manages, from the peers' metadbs. */
    public Optional<PeerCluster> findOnPeers(Long obClusterId) {
        // Queries each peer's metadb in configured peer order and returns the first match, so an
        // id known to two peers resolves to the earlier one. Returns empty when no peer has the id
        // or no peers are configured.
        return ocpClusterProperty.getPeers().stream().flatMap(peer -> OcpMetadbConnectors.getJdbcTemplate(peer)
                .query("SELECT id FROM ob_cluster WHERE ob_cluster_id = ?", (rs, i) ->
                        new PeerCluster(peer.getId(), rs.getLong(1)), obClusterId)
                .stream()).findFirst();
    }

    private Optional<PeerCluster> primaryOnPeer(Long id) {
        // Reads the role from the database itself. Only a physical standby has a primary to look
        // up, so any other role yields empty without querying the peers.
        ClusterRow row = standbyClusterManager.operator(id).getCluster();
        return PHYSICAL_STANDBY.equals(row.getClusterRole()) ? findOnPeers(row.getPrimaryClusterId())
                : Optional.empty();
    }

    private List<PeerCluster> standbysOnPeers(Long id) {
        // Looks up each standby the cluster reports on the peers and drops those no peer manages.
        // A cluster whose standbys are all local therefore gives an empty list.
        return standbyClusterManager.operator(id).listStandbys().stream().map(r -> findOnPeers(r.getClusterId()))
                .flatMap(Optional::stream).toList();
    }

    @Override
    public boolean inMultiClusters(Long id) {
        // Short-circuits: once the primary is found on a peer, the standby list is not read.
        return isPrimaryInOtherCluster(id) || !standbysOnPeers(id).isEmpty();
    }

    @Override
    public boolean isPrimaryInOtherCluster(Long id) {
        return primaryOnPeer(id).isPresent();
    }

    @Override
    public boolean isMultiCluster(Long id) {
        // Returns the same answer as inMultiClusters.
        return inMultiClusters(id);
    }

    /** Each platform upgrades its own clusters: the local path and upgrade. */
    @Override
    public UpgradePath getUpgradePath(Long id, UpgradeObClusterParam param) {
        return clusterOperationService.getUpgradePath(id, param);
    }

    @Override
    public TaskInstance upgradeCluster(Long id, UpgradeObClusterParam param) {
        return clusterOperationService.upgradeCluster(id, param);
    }

    @Override
    public ObClusterPreCheckResult switchoverPreCheck(Long id) {
        // Switchover checks both sides: the local standby and, through the peer, its primary.
        return preCheck(id, true);
    }

    @Override
    public TaskInstance switchover(Long id) {
        // The peer first runs switchoverToStandby on its primary, then BecomePrimarySubtask runs
        // here.
        return submit("Switchover", id, "switchoverToStandby", BecomePrimarySubtask.class);
    }

    @Override
    public ObClusterPreCheckResult failoverPreCheck(Long id) {
        // With withPrimary false, the peer is not called. The primary-on-peer item is still added,
        // so the primary must be found on a peer for the check to pass.
        return preCheck(id, false);
    }

    @Override
    public TaskInstance failover(Long id) {
        // No peer operation, so the task holds only the local subtask. submit still requires
        // primaryOnPeer to find the primary.
        return submit("Failover", id, null, FailoverToPrimarySubtask.class);
    }

    /** The standby is the path's cluster. */
    @Override
    public ObClusterPreCheckResult disconnectStandbyClusterPreCheck(Long id, DisconnectStandbyClusterParam param) {
        return preCheck(id, true);
    }

    @Override
    public TaskInstance disconnectStandbyCluster(Long id, DisconnectStandbyClusterParam param) {
        // The peer's primary first removes this standby by name through removeStandby, then
        // BecomePrimarySubtask runs here.
        return submit("Disconnecting", id, "removeStandby", BecomePrimarySubtask.class);
    }

    /** The standby's checks and, withPrimary, its primary's (run by the peer; failover: it may be down). */
    private ObClusterPreCheckResult preCheck(Long id, boolean withPrimary) {
        ObClusterEntity standby = clusterDaoManager.nullSafeGetCluster(id);
        // The entity supplies the name and status; the live row supplies the reported role and the
        // primary's cluster id.
        ClusterRow row = standbyClusterManager.operator(id).getCluster();
        // Looked up even without withPrimary, because the primary-on-peer item below is always
        // added and counts toward passed.
        Optional<PeerCluster> primary = findOnPeers(row.getPrimaryClusterId());
        List<CheckItem> items = checks(standby, PHYSICAL_STANDBY, row.getClusterRole());
        items.add(new CheckItem("primary on a peer", primary.isPresent(), "no peer manages cluster id "
                + row.getPrimaryClusterId()));
        if (withPrimary && primary.isPresent()) {
            // The peer answers with its own check items, converted to a CheckItem array and
            // appended, so a failing primary check fails the whole result. If no peer manages the
            // primary, the peer is not called and the item above already fails.
            items.addAll(List.of(objectMapper.convertValue(replicationTaskClient.call(primary.get().peerId(),
                    HANDLER + "primaryCheck", primary.get().id(), standby.getName()), CheckItem[].class)));
        }
        ObClusterPreCheckResult result = new ObClusterPreCheckResult();
        result.setClusterId(id);
        result.setItems(items);
        // Passed only if every item passed. The list always holds at least three items: two from
        // checks and the primary-on-peer item.
        result.setPassed(items.stream().allMatch(CheckItem::isPassed));
        return result;
    }

    private static List<CheckItem> checks(ObClusterEntity cluster, String role, String reported) {
        String name = cluster.getName();
        // Produces two items: the cluster is RUNNING, and the reported role equals the expected
        // one. For example, a standby reporting PRIMARY fails the second item with the reason
        // "<name> reports role PRIMARY". The list is wrapped in an ArrayList because List.of is
        // immutable and callers append to it.
        return new ArrayList<>(List.of(new CheckItem(name + " status", cluster.getStatus()
                == ObClusterStatus.RUNNING, name + " is " + cluster.getStatus()),
                new CheckItem(name + " role", role.equals(reported), name + " reports role " + reported)));
    }

    /** After the pre-check, a task of the peer's operation on the primary (if any), then the local step. */
    @SneakyThrows
    private TaskInstance submit(String operation, Long id, String peerOperation, Class<? extends Subtask> local) {
        // withPrimary follows whether a peer operation runs: switchover and disconnect check the
        // primary through the peer, failover does not.
        ObClusterPreCheckResult result = preCheck(id, peerOperation != null);
        String name = clusterDaoManager.nullSafeGetCluster(id).getName();
        // Throws when any item failed, passing the operation, the cluster name and only the failed
        // items' reasons.
        ExceptionUtils.illegalArgs(result.isPassed(), ErrorCodes.OB_CLUSTER_STANDBY_PRECHECK_FAILED, operation, name,
                result.getItems().stream().filter(i -> !i.isPassed()).map(CheckItem::getReason).toList());
        // A passing pre-check already required the PHYSICAL STANDBY role and a primary found on a
        // peer, so this lookup of the live row normally succeeds. If that state changed in
        // between, orElseThrow throws.
        PeerCluster primary = primaryOnPeer(id).orElseThrow();
        // The task context carries clusterId, whether this is a switchover, the peer's id, the
        // handler string, and a JSON array of the primary's id on the peer and this cluster's
        // name. That order matches the (clusterId, standbyName) parameters of the peer-side
        // methods. writeValueAsString's checked exception is rethrown unchecked through
        // @SneakyThrows.
        return taskInstanceManager.submit(operation + " of cluster " + name, Map.of("clusterId", id, "switchover",
                "switchoverToStandby".equals(peerOperation), "peerId", primary.peerId(),
                "peerOperation", HANDLER + peerOperation, "peerArgs", objectMapper.writeValueAsString(List.of(
                primary.id(), name))), peerOperation == null ? List.of(local) : List.of(PeerOperationSubtask.class,
                local));
    }

    /** For a peer: the checks of a primary managed here, before its standby switches over or disconnects. */
    public List<CheckItem> primaryCheck(Long clusterId, String standbyName) {
        // Runs on the platform that manages the primary; clusterId is its id here, as found by the
        // caller's findOnPeers.
        ObClusterEntity primary = clusterDaoManager.nullSafeGetCluster(clusterId);
        StandbyOperator operator = standbyClusterManager.operator(clusterId);
        // Expects the database to report the role StandbyClusterManager.PRIMARY.
        List<CheckItem> items = checks(primary, StandbyClusterManager.PRIMARY, operator.getCluster().getClusterRole());
        // Passes only if the primary lists a standby with exactly this name and status VALID. A
        // standby that is missing, or listed with another status, fails.
        items.add(new CheckItem("standby status", operator.listStandbys().stream().anyMatch(r -> r.getClusterName()
                .equals(standbyName) && "VALID".equals(r.getClusterStatus())), primary.getName()
                + " does not report " + standbyName + " as its valid standby"));
        return items;
    }

    /** For a peer: the primary becomes a standby (of the peer's cluster: no primary to record here). */
    public void switchoverToStandby(Long clusterId, String standbyName) {
        // The database switch comes first. The metadb row is saved only after the switch returns,
        // so a switch that throws leaves the row unchanged.
        standbyClusterManager.operator(clusterId).switchoverToStandby();
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        cluster.setType(StandbyClusterManager.STANDBY);
        cluster.setPrimaryClusterId(null);
        clusterRepository.save(cluster);
    }

    /** For a peer: the primary disconnects the standby. */
    public void removeStandby(Long clusterId, String standbyName) {
        // Removes the standby by the cluster name the caller sent as its second argument; the
        // metadb is not touched here.
        standbyClusterManager.operator(clusterId).removeCluster(standbyName);
    }
}
