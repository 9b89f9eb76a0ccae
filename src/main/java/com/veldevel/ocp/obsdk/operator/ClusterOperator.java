/*
 * Wraps an ObOperator with cluster-level statements for a sys tenant connection: queries of the
 * DBA_OB, CDB_OB and GV$OB_PARAMETERS views, each mapped to one of the nested row classes, and
 * ALTER SYSTEM statements that bootstrap and add zones and servers or set parameters. Reads go
 * through operator.query with a row or value class, and changes through operator.execute with
 * values bound to ? placeholders; only the parameter name and scope are spliced into SQL text. The
 * constructor is package-private, so instances are made inside this package.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** The cluster as its sys tenant shows it and the ALTER SYSTEM statements that change it. */
public class ClusterOperator {

    /**
     * Ordered by zone, then IP, so each zone's servers come together.
     */
    private static final String SERVERS = "SELECT SVR_IP, SVR_PORT, SQL_PORT, ZONE, STATUS, WITH_ROOTSERVER, "
            + "START_SERVICE_TIME, STOP_TIME, BUILD_VERSION FROM DBA_OB_SERVERS ORDER BY ZONE, SVR_IP";

    /**
     * No filter or order here; each listEvents appends its own WHERE, ORDER BY and, for paging,
     * LIMIT.
     */
    private static final String EVENTS = "SELECT TIMESTAMP, MODULE, EVENT, NAME1, VALUE1, NAME2, VALUE2, RS_SVR_IP "
            + "FROM DBA_OB_ROOTSERVICE_EVENT_HISTORY";

    private final ObOperator operator;

    /**
     * Package-private, so only code in this package can make one.
     */
    ClusterOperator(ObOperator operator) {
        this.operator = operator;
    }

    /** Bootstraps a new cluster from its first server in each zone, given as zone to "ip:rpcPort" in order. */
    public void bootstrap(Map<String, String> rootServerByZone) {
        // Zone and server alternate in args to match the placeholder pairs, in the map's iteration
        // order. Example: z1 to a:2882 and z2 to b:2882 give ALTER SYSTEM BOOTSTRAP ZONE ? SERVER
        // ?, ZONE ? SERVER ? with args z1, a:2882, z2, b:2882. An empty map leaves no zone clause.
        List<Object> args = new ArrayList<>();
        rootServerByZone.forEach((zone, server) -> {
            args.add(zone);
            args.add(server);
        });
        operator.execute("ALTER SYSTEM BOOTSTRAP " + String.join(", ",
                Collections.nCopies(rootServerByZone.size(), "ZONE ? SERVER ?")), args.toArray());
    }

    public List<ServerRow> listServers() {
        return operator.query(SERVERS, ServerRow.class);
    }

    public List<ZoneRow> listZones() {
        return operator.query("SELECT ZONE, STATUS, IDC, REGION FROM DBA_OB_ZONES ORDER BY ZONE",
                ZoneRow.class);
    }

    public List<TenantRow> listTenants() {
        return operator.query("SELECT TENANT_ID, TENANT_NAME, TENANT_TYPE, STATUS, COMPATIBILITY_MODE, LOCKED, "
                + "CREATE_TIME FROM DBA_OB_TENANTS ORDER BY TENANT_ID", TenantRow.class);
    }

    /** The cluster-wide value of a parameter, or null for an unknown one. */
    public String getParameter(String name) {
        // GV$ rows come per server, so LIMIT 1 returns one server's cluster-scope value; an empty
        // result becomes null through findFirst.
        return operator.query("SELECT VALUE FROM GV$OB_PARAMETERS WHERE NAME = ? AND SCOPE = 'CLUSTER' "
                + "LIMIT 1", String.class, name).stream().findFirst().orElse(null);
    }

    /**
     * A null scope takes the cluster-wide branch.
     */
    public void setParameter(String name, String value) {
        setParameter(name, value, null, null);
    }

    /** Sets the parameter on the target of the scope, or cluster-wide. */
    public void setParameter(String name, String value, String scope, String target) {
        // The name is spliced into the SQL, so it must be word characters only to pass the check:
        // max_connections passes, a b does not. A null name throws on matches.
        ExceptionUtils.illegalArgs(name.matches("\\w+"), "invalid parameter name: " + name);
        // Value and target are bound; scope is spliced as a keyword, e.g. scope SERVER, target
        // a:2882 gives ALTER SYSTEM SET n = ? SERVER = ?.
        if (scope == null) {
            operator.execute("ALTER SYSTEM SET " + name + " = ?", value);
        } else {
            operator.execute("ALTER SYSTEM SET " + name + " = ? " + scope + " = ?", value, target);
        }
    }

    /** Every parameter's row on every server (and tenant), by name. */
    public List<ParameterRow> listParameters() {
        // The LEFT JOIN keeps rows whose TENANT_ID matches no tenant, with a null tenant name;
        // rows sort by name, server, then tenant.
        return operator.query("SELECT p.SVR_IP, p.SVR_PORT, p.SCOPE, t.TENANT_NAME, p.NAME, p.DATA_TYPE, "
                + "p.VALUE, p.INFO, p.EDIT_LEVEL, p.DEFAULT_VALUE FROM GV$OB_PARAMETERS p LEFT JOIN DBA_OB_TENANTS t "
                + "ON t.TENANT_ID = p.TENANT_ID ORDER BY p.NAME, p.SVR_IP, p.SVR_PORT, t.TENANT_NAME",
                ParameterRow.class);
    }

    public void addZone(String zone, String idc, String region) {
        operator.execute("ALTER SYSTEM ADD ZONE ? IDC ? REGION ?", zone, idc, region);
    }

    public void addServer(String server, String zone) {
        operator.execute("ALTER SYSTEM ADD SERVER ? ZONE ?", server, zone);
    }

    public List<EventRow> listEvents(LocalDateTime after, int limit) {
        // Strictly after the time, oldest first, at most limit rows; passing the last row's
        // timestamp as after fetches the next page.
        return operator.query(EVENTS + " WHERE TIMESTAMP > ? ORDER BY TIMESTAMP LIMIT ?", EventRow.class, after,
                limit);
    }

    public List<EventRow> listEvents(LocalDateTime start, LocalDateTime end) {
        // BETWEEN includes both ends; newest first, with no row limit.
        return operator.query(EVENTS + " WHERE TIMESTAMP BETWEEN ? AND ? ORDER BY TIMESTAMP DESC", EventRow.class,
                start, end);
    }

    public List<CompactionRow> listMajorCompactions() {
        return operator.query("SELECT TENANT_ID, FROZEN_SCN, START_TIME, LAST_FINISH_TIME, STATUS, IS_ERROR, "
                + "IS_SUSPENDED FROM CDB_OB_MAJOR_COMPACTION ORDER BY TENANT_ID", CompactionRow.class);
    }

    /** The tenants (ids) that have a log stream with no leader replica. */
    public List<Long> listTenantsWithoutLogStreamLeader() {
        // Groups location rows by tenant and log stream, and a group with no LEADER row has no
        // leader; DISTINCT folds several such streams of one tenant into one id. Example: tenant
        // 1001 whose stream 1 has a leader but stream 1001 only followers yields 1001.
        return operator.query("SELECT DISTINCT TENANT_ID FROM CDB_OB_LS_LOCATIONS GROUP BY TENANT_ID, LS_ID "
                + "HAVING SUM(CASE WHEN ROLE = 'LEADER' THEN 1 ELSE 0 END) = 0 ORDER BY TENANT_ID", Long.class);
    }

    public List<UnitRow> listUnits(long tenantId) {
        return operator.query("SELECT UNIT_ID, SVR_IP, ZONE FROM DBA_OB_UNITS WHERE TENANT_ID = ? ORDER BY UNIT_ID",
                UnitRow.class, tenantId);
    }

    /**
     * Fields follow the SERVERS columns in order; WITH_ROOTSERVER is kept as text.
     */
    @Data
    public static class ServerRow {
        private String svrIp;
        private Integer svrPort;
        private Integer sqlPort;
        private String zone;
        private String status;
        private String withRootserver;
        private LocalDateTime startServiceTime;
        private LocalDateTime stopTime;
        private String buildVersion;
    }

    @Data
    public static class ZoneRow {
        private String zone;
        private String status;
        private String idc;
        private String region;
    }

    /**
     * LOCKED is kept as text rather than a boolean.
     */
    @Data
    public static class TenantRow {
        private Long tenantId;
        private String tenantName;
        private String tenantType;
        private String status;
        private String compatibilityMode;
        private String locked;
        private LocalDateTime createTime;
    }

    /** A row of GV$OB_PARAMETERS with its tenant's name. */
    @Data
    public static class ParameterRow {
        private String svrIp;
        private Integer svrPort;
        private String scope;
        private String tenantName;
        private String name;
        private String dataType;
        private String value;
        private String info;
        private String editLevel;
        private String defaultValue;
    }

    @Data
    public static class EventRow {
        private LocalDateTime timestamp;
        private String module;
        private String event;
        private String name1;
        private String value1;
        private String name2;
        private String value2;
        private String rsSvrIp;
    }

    /**
     * IS_ERROR and IS_SUSPENDED are kept as text rather than booleans.
     */
    @Data
    public static class CompactionRow {
        private Long tenantId;
        private Long frozenScn;
        private LocalDateTime startTime;
        private LocalDateTime lastFinishTime;
        private String status;
        private String isError;
        private String isSuspended;
    }

    @Data
    public static class UnitRow {
        private Long unitId;
        private String svrIp;
        private String zone;
    }
}
