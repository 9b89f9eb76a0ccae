package com.veldevel.ocp.obsdk.operator;

import java.util.List;

import lombok.Data;

/** The cluster's role among primary and standby clusters as it reports it, and the statements that change it. */
public class StandbyOperator {

    private final ObOperator operator;

    StandbyOperator(ObOperator operator) {
        this.operator = operator;
    }

    public ClusterRow getCluster() {
        // get(0) throws when the view returns no row, and any extra rows are ignored.
        return operator.query("SELECT CLUSTER_ID, CLUSTER_NAME, CLUSTER_ROLE, CLUSTER_STATUS, SWITCHOVER_STATUS, "
                + "PRIMARY_CLUSTER_ID FROM V$OB_CLUSTER", ClusterRow.class).get(0);
    }

    public List<StandbyRow> listStandbys() {
        // Returns an empty list when the view has no rows.
        return operator.query("SELECT CLUSTER_ID, CLUSTER_NAME, CLUSTER_ROLE, CLUSTER_STATUS "
                + "FROM V$OB_STANDBY_STATUS ORDER BY CLUSTER_ID", StandbyRow.class);
    }

    /** On a primary: it becomes a standby, and its standby may then become the primary. */
    public void switchoverToStandby() {
        operator.execute("ALTER SYSTEM COMMIT TO SWITCHOVER TO PHYSICAL STANDBY");
    }

    /** On the standby of a primary that switched over to standby. */
    public void switchoverToPrimary() {
        operator.execute("ALTER SYSTEM COMMIT TO SWITCHOVER TO PRIMARY");
    }

    /** On a standby: it becomes a primary of its own, whatever its primary's state. */
    public void failoverToPrimary() {
        operator.execute("ALTER SYSTEM FAILOVER TO PRIMARY");
    }

    /** On a primary: disconnects its standby of that name. */
    public void removeCluster(String clusterName) {
        // The name is bound, so it is sent as a value, not as statement text.
        operator.execute("ALTER SYSTEM REMOVE CLUSTER ?", clusterName);
    }

    /**
     * Role and status keep the server's text; compare them as strings.
     */
    @Data
    public static class ClusterRow {
        private Long clusterId;
        private String clusterName;
        private String clusterRole;
        private String clusterStatus;
        private String switchoverStatus;
        private Long primaryClusterId;
    }

    @Data
    public static class StandbyRow {
        private Long clusterId;
        private String clusterName;
        private String clusterRole;
        private String clusterStatus;
    }
}
