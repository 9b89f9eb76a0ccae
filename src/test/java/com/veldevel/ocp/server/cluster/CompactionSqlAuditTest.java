/*
 * Drives the compaction and SQL-audit endpoints of one cluster that cluster() builds on first use
 * and that both tests share through the static cluster field. compactions reads the latest frozen
 * SCN and triggers freezes relative to it. It also forces an error flag straight into the cluster,
 * clears it, and checks listing, top stats, settings and the rejected parameter values. sqlAudit
 * walks the audit settings through create, switch, replace and delete, reading the cluster's own
 * enable_sql_audit parameter after each step.
 */
package com.veldevel.ocp.server.cluster;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Compactions and SQL-audit settings of a stand-in cluster with tenant t1, through their endpoints. */
class CompactionSqlAuditTest extends ClusterTestBase {

    /**
     * Loopback addresses registered as hosts and used as the stub's two servers, one per zone.
     */
    private static final String H1 = "127.0.37.1";
    private static final String H2 = "127.0.37.2";
    /**
     * Null until cluster() first runs; static so whichever test runs second reuses the cluster the
     * first one built.
     */
    private static Long cluster;

    @Test
    void compactions() throws Exception {
        String c = C + "/" + cluster();
        // Baseline for all later SCN checks. For example, if frozenScn is 40, the first trigger
        // must give 41 and the second 42.
        int v = (int) id(call(get(c + "/compactions/latest")), "$.data.frozenScn");
        call(post(c + "/triggerCompaction"));
        call(get(c + "/compactions/latest")).andExpect(data("frozenScn", v + 1)).andExpect(data("status", "IDLE"));
        // Marks every major-compaction row as failed directly in the cluster, so the next collect
        // reports an error without any real failure.
        operators.createObOperator(cluster).execute("UPDATE CDB_OB_MAJOR_COMPACTION SET IS_ERROR = 'YES'");
        call(post(c + "/collectCompaction")).andExpect(data("error", true));
        // The flag is cleared before the second trigger, so compaction v + 1 must read error
        // false.
        call(post(c + "/clearCompactionErrorFlag"));
        call(post(c + "/triggerCompaction"));
        call(get(c + "/compactions/" + (v + 1))).andExpect(data("error", false));
        // Newest first. With v = 40, the two latest compactions are 42 then 41.
        call(get(c + "/compactions").param("compactionCount", "2"))
                .andExpect(data("contents[*].frozenScn", contains(v + 2, v + 1)));
        String top = "/compactions/stats/top?metricName=";
        call(get(c + top + "compaction_duration&limit=2")).andExpect(data("bars", hasSize(2)));
        call(get(c + "/compactionSettings")).andExpect(data("majorFreezeDutyTime", "02:00"));
        call(patch(c + "/compactionSettings"), "{\"majorCompactTrigger\":5}").andExpect(data("majorCompactTrigger", 5))
                .andExpect(data("majorFreezeDutyTime", "02:00"));

        // Each of these is refused: counts 0 and 11 lie on either side of the accepted range,
        // 'nope' is no metric, and limit 101 is too large.
        for (String bad : new String[] {"/compactions?compactionCount=0", "/compactions?compactionCount=11",
            top + "nope", top + "compaction_duration&limit=101"}) {
            call(get(c + bad)).andExpect(BAD_REQUEST);
        }
        // 25:00 is no valid time of day, so the patch fails before changing the settings.
        call(patch(c + "/compactionSettings"), "{\"majorFreezeDutyTime\":\"25:00\"}").andExpect(BAD_REQUEST);
        call(get(c + "/compactions/999999")).andExpect(NOT_FOUND);
        call(get(C + "/999999/compactions/latest")).andExpect(NOT_FOUND);
    }

    @Test
    void sqlAudit() throws Exception {
        String a = C + "/" + cluster() + "/sqlaudit";
        // A new cluster has no audit settings, so reading them is a 404 until the first create.
        call(get(a)).andExpect(NOT_FOUND);
        // Created disabled, so the cluster parameter must stay False.
        task(post(a), settings(false, "t1"));
        assertEquals("False", enableSqlAudit());
        // Once settings exist, creating them again is refused.
        call(post(a), settings(true, "t1")).andExpect(BAD_REQUEST);
        // The switch alone turns the parameter on without resending the tenant list.
        task(post(a + "/switch").param("enabled", "true"), null);
        assertEquals("True", enableSqlAudit());
        call(get(a)).andExpect(data("enabled", true)).andExpect(data("tenantNames", contains("t1")));
        // PUT replaces the tenant list rather than adding to it: afterwards only sys remains.
        task(put(a), settings(true, "sys"));
        call(get(a)).andExpect(data("tenantNames", contains("sys")));

        // An unknown tenant, a body without tenantNames and a switch without enabled are each
        // refused.
        call(put(a), settings(true, "nope")).andExpect(BAD_REQUEST);
        call(put(a), "{\"enabled\":true}").andExpect(BAD_REQUEST);
        call(post(a + "/switch")).andExpect(BAD_REQUEST);
        // Delete turns the parameter off and drops the settings, so both the read and a second
        // delete give 404.
        task(delete(a), null);
        assertEquals("False", enableSqlAudit());
        call(get(a)).andExpect(NOT_FOUND);
        call(delete(a)).andExpect(NOT_FOUND);
    }

    /**
     * Reads the live parameter from the cluster rather than from the settings endpoint, so the
     * checks see what was actually applied.
     */
    private String enableSqlAudit() {
        return operators.createObOperator(cluster).cluster().getParameter("enable_sql_audit");
    }

    /**
     * Builds a settings body with one tenant and a fixed seven-day retention. The tenant is
     * inserted unescaped, so it must contain no quotes.
     */
    private static String settings(boolean enabled, String tenant) {
        return "{\"enabled\":%s,\"tenantNames\":[\"%s\"],\"retentionDays\":7}".formatted(enabled, tenant);
    }

    /**
     * Registers both hosts, starts a stub whose hex nanoTime suffix keeps each run's name unique,
     * takes it over through H1, creates tenant t1, then syncs.
     */
    private long cluster() throws Exception {
        if (cluster == null) {
            hostIds(H1, H2);
            String name = "cs" + Long.toHexString(System.nanoTime());
            startStub(name, 37001, H1 + ":37881:37882:z1", H2 + ":37881:37882:z2");
            cluster = takeOver("takeOver", name, H1, 37881);
            // Split on ';' into three statements that run in order, because the pool needs the
            // unit and the tenant needs the pool.
            for (String sql : ("CREATE RESOURCE UNIT u1 MAX_CPU = 1, MEMORY_SIZE = '1G';CREATE RESOURCE POOL p1 UNIT = "
                    + "'u1', UNIT_NUM = 1, ZONE_LIST = ('z1','z2');CREATE TENANT t1 RESOURCE_POOL_LIST = ('p1')")
                    .split(";")) {
                operators.createObOperator(cluster).execute(sql);
            }
            call(post(C + "/" + cluster + "/sync"));
        }
        return cluster;
    }
}
