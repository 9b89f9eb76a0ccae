/*
 * Validates and launches switchover, failover and standby-disconnect tasks between primary and
 * standby clusters, and keeps the platform's records of each cluster's role in line with what the
 * clusters report. Each public task method first rebuilds a precheck result from small helpers
 * that each add one item (record, running status, reported role, standby listing), then require
 * turns a failed result into an exception before a task is submitted with the cluster ids it
 * needs. Role records are written only through recordRole, which both recordSwitchover and
 * syncRole use. checkAll runs per-cluster checks such as syncRole or checkStandbys over a list of
 * clusters and folds their problems into one error.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult.CheckItem;
import com.veldevel.ocp.obops.common.param.DisconnectStandbyClusterParam;
import com.veldevel.ocp.obops.internal.cluster.task.CommitSwitchoverToPrimarySubtask;
import com.veldevel.ocp.obops.internal.cluster.task.CommitSwitchoverToStandbySubtask;
import com.veldevel.ocp.obops.internal.cluster.task.FailoverToPrimarySubtask;
import com.veldevel.ocp.obops.internal.cluster.task.RemoveStandbyClusterSubtask;
import com.veldevel.ocp.obsdk.operator.StandbyOperator;
import com.veldevel.ocp.obsdk.operator.StandbyOperator.ClusterRow;
import com.veldevel.ocp.obsdk.operator.StandbyOperator.StandbyRow;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Primary and standby clusters: switchover, failover, disconnecting, and their recorded roles and checks. */
@Slf4j
@Component
@RequiredArgsConstructor
public class StandbyClusterManager {

    /**
     * PRIMARY and STANDBY are the type values written to cluster records, and PRIMARY is also
     * compared with the role a cluster reports; a standby reports PHYSICAL_STANDBY instead, so the
     * recorded and reported names for a standby differ.
     */
    public static final String PRIMARY = "PRIMARY";
    public static final String STANDBY = "STANDBY";
    private static final String PHYSICAL_STANDBY = "PHYSICAL STANDBY";

    /**
     * clusterDaoManager supplies cluster records by id and as a full list; clusterRepository saves
     * records and looks up a standby's primary by id.
     */
    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterRepository clusterRepository;
    private final SystemRootObOperatorFactory operatorFactory;
    private final TaskInstanceManager taskInstanceManager;

    /** Both clusters run and answer in their recorded roles, and the primary reports the standby valid. */
    public ObClusterPreCheckResult switchoverPreCheck(Long id) {
        return standbyPreCheck(id, true);
    }

    /**
     * The precheck runs again here, so a state change since an earlier check still blocks the
     * task. Map.of rejects null values, but a passed precheck means the standby has a recorded
     * primary, so primaryClusterId is not null. The subtasks are listed with the commit to standby
     * before the commit to primary.
     */
    public TaskInstance switchover(Long id) {
        ObClusterEntity standby = clusterDaoManager.nullSafeGetCluster(id);
        require("Switchover", standby, switchoverPreCheck(id));
        return taskInstanceManager.submit("Switchover of cluster " + standby.getName() + " to primary",
                Map.of("clusterId", id, "primaryClusterId", standby.getPrimaryClusterId()),
                List.of(CommitSwitchoverToStandbySubtask.class, CommitSwitchoverToPrimarySubtask.class));
    }

    /** Only the standby (its primary may be down) runs and answers as a standby. */
    public ObClusterPreCheckResult failoverPreCheck(Long id) {
        return standbyPreCheck(id, false);
    }

    /**
     * Only the standby's id goes to the task, matching a precheck that never contacts the primary.
     */
    public TaskInstance failover(Long id) {
        ObClusterEntity standby = clusterDaoManager.nullSafeGetCluster(id);
        require("Failover", standby, failoverPreCheck(id));
        return taskInstanceManager.submit("Failover of cluster " + standby.getName() + " to primary",
                Map.of("clusterId", id), List.of(FailoverToPrimarySubtask.class));
    }

    /** The standby is the primary's in the records; the primary runs, answers as one and lists the standby. */
    public ObClusterPreCheckResult disconnectStandbyClusterPreCheck(Long id, DisconnectStandbyClusterParam param) {
        // The checks depend on each other: if the record check fails, nothing else is added; the
        // standby list is only read once the primary has answered with role PRIMARY.
        ObClusterPreCheckResult result = newResult(id);
        ObClusterEntity primary = clusterDaoManager.nullSafeGetCluster(id);
        ObClusterEntity standby = clusterDaoManager.nullSafeGetCluster(param.getStandbyClusterId());
        // Example: a standby record with type STANDBY and primaryClusterId 7 passes when id is 7
        // and fails with the message below when id is 8.
        boolean recorded = STANDBY.equals(standby.getType()) && id.equals(standby.getPrimaryClusterId());
        if (check(result, "standby record", recorded, "cluster " + standby.getName() + " is not a standby of "
                + "cluster " + primary.getName())) {
            checkRunning(result, primary);
            if (checkRole(result, primary, PRIMARY)) {
                checkStandbyListed(result, primary, standby);
            }
        }
        return finish(result);
    }

    public TaskInstance disconnectStandbyCluster(Long id, DisconnectStandbyClusterParam param) {
        ObClusterEntity primary = clusterDaoManager.nullSafeGetCluster(id);
        require("Disconnecting a standby", primary, disconnectStandbyClusterPreCheck(id, param));
        // The standby is loaded after require, which has already confirmed that it is recorded as
        // a standby of id.
        ObClusterEntity standby = clusterDaoManager.nullSafeGetCluster(param.getStandbyClusterId());
        return taskInstanceManager.submit("Disconnect standby cluster " + standby.getName() + " from cluster "
                + primary.getName(),
                Map.of("clusterId", id, "standbyClusterId", standby.getId()),
                List.of(RemoveStandbyClusterSubtask.class));
    }

    /**
     * Every reported-role and standby-list read in this class goes through here; a failed
     * connection or query surfaces as a RuntimeException, which checkRole, checkStandbys and
     * checkAll turn into problem text.
     */
    public StandbyOperator operator(Long clusterId) {
        return operatorFactory.createObOperator(clusterId).standby();
    }

    /**
     * A null primaryClusterId makes the cluster a PRIMARY; otherwise it becomes a STANDBY of that
     * id. Type and primary id are written together, so a record written here never has STANDBY
     * without a primary id. Each call saves at once.
     */
    public void recordRole(Long clusterId, Long primaryClusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        cluster.setType(primaryClusterId == null ? PRIMARY : STANDBY);
        cluster.setPrimaryClusterId(primaryClusterId);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
        log.info("Cluster {} recorded as {}", cluster.getName(), primaryClusterId == null ? PRIMARY
                : STANDBY + " of cluster " + primaryClusterId);
    }

    /** After a switchover, records the new primary, the old one as its standby, and moves the other standbys. */
    @Transactional
    public void recordSwitchover(Long newPrimaryId, Long oldPrimaryId) {
        // The other standbys of the old primary are moved first, while the old primary is still
        // recorded as PRIMARY and so is not matched. The new primary is skipped because its own
        // role is rewritten just below. Example: old primary 1 with standbys 2 and 3, switching to
        // 2: 3 becomes a standby of 2, 2 becomes primary, 1 becomes a standby of 2. As a
        // transactional bean method, these saves commit together.
        for (ObClusterEntity cluster : clusterDaoManager.allCluster()) {
            if (STANDBY.equals(cluster.getType()) && oldPrimaryId.equals(cluster.getPrimaryClusterId())
                    && !cluster.getId().equals(newPrimaryId)) {
                recordRole(cluster.getId(), newPrimaryId);
            }
        }
        recordRole(newPrimaryId, null);
        recordRole(oldPrimaryId, newPrimaryId);
    }

    /** Runs the check on each available cluster the filter keeps; fails naming all problems found. */
    public void checkAll(List<ObClusterOverviewEntity> clusters, Predicate<ObClusterOverviewEntity> filter,
            Function<Long, List<String>> check) {
        List<String> problems = new ArrayList<>();
        for (ObClusterOverviewEntity cluster : clusters) {
            // Clusters with no status or an unavailable one are skipped, as are those the filter
            // rejects.
            if (cluster.getStatus() == null || cluster.getStatus().isUnavailable() || !filter.test(cluster)) {
                continue;
            }
            try {
                // An exception from one cluster's check becomes a problem line, so the remaining
                // clusters are still checked and every problem goes into the single error thrown
                // below.
                problems.addAll(check.apply(cluster.getId()));
            } catch (RuntimeException e) {
                problems.add("cluster " + cluster.getName() + " cannot be read: " + e.getMessage());
            }
        }
        if (!problems.isEmpty()) {
            log.warn("Standby clusters check: {}", problems);
            throw new OcpException(ErrorCodes.OB_CLUSTER_STANDBY_CHECK_FAILED, String.join("; ", problems));
        }
    }

    /** Records the role the cluster reports; returns what cannot be fixed (an unmanaged primary). */
    public List<String> syncRole(Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // A reported role of PRIMARY leaves primaryId null; any other role is treated as a standby
        // and its primary's OB cluster id must map to a platform record.
        ClusterRow row = operator(clusterId).getCluster();
        Long primaryId = null;
        if (!PRIMARY.equals(row.getClusterRole())) {
            // The cluster itself is excluded, so it is never recorded as its own primary. When no
            // managed record matches, the problem is returned and the record is left unchanged.
            Optional<ObClusterEntity> primary = findByObClusterId(row.getPrimaryClusterId(), clusterId);
            if (primary.isEmpty()) {
                return List.of("cluster " + cluster.getName() + " is a standby of cluster id "
                        + row.getPrimaryClusterId() + ", which the platform does not manage");
            }
            primaryId = primary.get().getId();
        }
        String type = primaryId == null ? PRIMARY : STANDBY;
        // The record is rewritten only when type or primary id differ. Example: recorded as
        // PRIMARY, reports PHYSICAL STANDBY of an OB cluster id that matches platform cluster 5,
        // so recordRole(clusterId, 5) makes it a STANDBY of 5.
        if (!type.equals(cluster.getType()) || !Objects.equals(primaryId, cluster.getPrimaryClusterId())) {
            log.warn("Cluster {} is recorded as {} (primary {}) but reports {}", cluster.getName(), cluster.getType(),
                    cluster.getPrimaryClusterId(), row.getClusterRole());
            recordRole(clusterId, primaryId);
        }
        return List.of();
    }

    /** What is wrong with the primary's standbys, as it reports them and as the records have them. */
    public List<String> checkStandbys(Long primaryId) {
        ObClusterEntity primary = clusterDaoManager.nullSafeGetCluster(primaryId);
        // A failure to list the primary's standbys is not caught here and propagates to the
        // caller, such as checkAll.
        List<StandbyRow> rows = operator(primaryId).listStandbys();
        List<String> problems = new ArrayList<>();
        for (StandbyRow row : rows) {
            String name = "standby " + row.getClusterName() + " of cluster " + primary.getName();
            // Each listed standby must have status VALID; any other status is reported as it
            // stands.
            if (!"VALID".equals(row.getClusterStatus())) {
                problems.add(name + " is " + row.getClusterStatus());
            }
            // A listed standby is matched to a record only when both its OB cluster id and its
            // name agree; rows without a match are checked for status only.
            Optional<ObClusterEntity> standby = findByObClusterId(row.getClusterId(), primaryId)
                    .filter(c -> c.getName().equals(row.getClusterName()));
            if (standby.isPresent()) {
                try {
                    ClusterRow reported = operator(standby.get().getId()).getCluster();
                    // A matched standby must itself report PHYSICAL STANDBY with the primary's OB
                    // cluster id as its primary.
                    if (!PHYSICAL_STANDBY.equals(reported.getClusterRole())
                            || !Objects.equals(primary.getObClusterId(), reported.getPrimaryClusterId())) {
                        problems.add(name + " reports role " + reported.getClusterRole() + " of cluster id "
                                + reported.getPrimaryClusterId());
                    }
                } catch (RuntimeException e) {
                    problems.add(name + " cannot be reached: " + e.getMessage());
                }
            }
        }
        // This is the reverse check: every record naming primaryId as its primary must appear, by
        // name, among the standbys the primary lists.
        for (ObClusterEntity recorded : clusterDaoManager.allCluster()) {
            if (primaryId.equals(recorded.getPrimaryClusterId())
                    && rows.stream().noneMatch(r -> r.getClusterName().equals(recorded.getName()))) {
                problems.add("cluster " + recorded.getName() + " is recorded as a standby of cluster "
                        + primary.getName() + ", which does not report it");
            }
        }
        return problems;
    }

    private Optional<ObClusterEntity> findByObClusterId(Long obClusterId, Long otherThan) {
        // A null OB cluster id matches nothing; if several records match, the first in allCluster
        // order wins.
        return clusterDaoManager.allCluster().stream()
                .filter(c -> obClusterId != null && obClusterId.equals(c.getObClusterId())
                        && !c.getId().equals(otherThan))
                .findFirst();
    }

    /** The checks of a switchover (also the primary's) or of a failover (the standby only). */
    private ObClusterPreCheckResult standbyPreCheck(Long id, boolean switchover) {
        // Nothing but the record item is added when the standby has no managed primary. A failover
        // checks only the standby's status and role. A switchover also checks the primary's status
        // and role, and reads the standby list only if the primary answered with role PRIMARY.
        ObClusterPreCheckResult result = newResult(id);
        ObClusterEntity standby = clusterDaoManager.nullSafeGetCluster(id);
        ObClusterEntity primary = checkStandbyRecord(result, standby);
        if (primary != null) {
            checkRunning(result, standby);
            if (switchover) {
                checkRunning(result, primary);
            }
            checkRole(result, standby, PHYSICAL_STANDBY);
            if (switchover && checkRole(result, primary, PRIMARY)) {
                checkStandbyListed(result, primary, standby);
            }
        }
        return finish(result);
    }

    private static ObClusterPreCheckResult newResult(Long id) {
        ObClusterPreCheckResult result = new ObClusterPreCheckResult();
        result.setClusterId(id);
        return result;
    }

    private static ObClusterPreCheckResult finish(ObClusterPreCheckResult result) {
        // Every path through the prechecks adds at least the record item, so passed is never true
        // for an empty list.
        result.setPassed(result.getItems().stream().allMatch(CheckItem::isPassed));
        return result;
    }

    /**
     * The reason is kept only for a failed item. Returning passed lets callers skip checks that
     * depend on this one.
     */
    private static boolean check(ObClusterPreCheckResult result, String name, boolean passed, String reason) {
        result.getItems().add(new CheckItem(name, passed, passed ? null : reason));
        return passed;
    }

    /** The recorded primary of a standby, or null (a failed check) when the records make it no standby. */
    private ObClusterEntity checkStandbyRecord(ObClusterPreCheckResult result, ObClusterEntity standby) {
        // A primary is found only when the record is STANDBY, has a primary id, and that id has a
        // record.
        ObClusterEntity primary = STANDBY.equals(standby.getType()) && standby.getPrimaryClusterId() != null
                ? clusterRepository.findById(standby.getPrimaryClusterId()).orElse(null) : null;
        check(result, "standby record", primary != null, "cluster " + standby.getName() + " is no standby of a "
                + "cluster the platform manages");
        return primary;
    }

    private void checkRunning(ObClusterPreCheckResult result, ObClusterEntity cluster) {
        // Any status other than RUNNING fails, including null, and the message shows the status.
        check(result, cluster.getName() + " status", cluster.getStatus() == ObClusterStatus.RUNNING,
                "cluster " + cluster.getName() + " is " + cluster.getStatus());
    }

    /**
     * An unreachable cluster gives a failed item and returns false, so dependent checks such as
     * the standby listing are skipped.
     */
    private boolean checkRole(ObClusterPreCheckResult result, ObClusterEntity cluster, String role) {
        String name = cluster.getName() + " role";
        try {
            String reported = operator(cluster.getId()).getCluster().getClusterRole();
            return check(result, name, role.equals(reported), "cluster " + cluster.getName() + " reports role "
                    + reported + ", not " + role);
        } catch (RuntimeException e) {
            return check(result, name, false, "cluster " + cluster.getName() + " cannot be reached: "
                    + e.getMessage());
        }
    }

    private void checkStandbyListed(ObClusterPreCheckResult result, ObClusterEntity primary,
            ObClusterEntity standby) {
        // The standby must be listed by name and have status VALID. A failed query is not caught
        // here; both callers reach this only after checkRole has read a reply from the same
        // primary.
        boolean valid = operator(primary.getId()).listStandbys().stream()
                .anyMatch(r -> r.getClusterName().equals(standby.getName()) && "VALID".equals(r.getClusterStatus()));
        check(result, "standby status", valid, "cluster " + primary.getName() + " does not report cluster "
                + standby.getName() + " as its valid standby");
    }

    private static void require(String operation, ObClusterEntity cluster, ObClusterPreCheckResult result) {
        // The reasons of the failed items, joined with "; ", are passed to the exception together
        // with the operation and the cluster name.
        if (!result.isPassed()) {
            throw new IllegalArgumentException(ErrorCodes.OB_CLUSTER_STANDBY_PRECHECK_FAILED, operation,
                    cluster.getName(), String.join("; ", result.getItems().stream().filter(i -> !i.isPassed())
                            .map(CheckItem::getReason).toList()));
        }
    }
}
