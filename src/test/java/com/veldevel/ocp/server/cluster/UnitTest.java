/*
 * Tests the unit and unit-spec endpoints. Both tests share one cluster, built on first use by
 * cluster(): three servers in zones z1 and z2 are started with startStub and taken over, given
 * pool p1 with tenant t1 and an unused pool p2, then synced. units follows one t1 unit through
 * stats, migration and its rollback, then removes unused units. unitSpecs creates, filters, edits
 * and deletes specs named after ID.
 */
package com.veldevel.ocp.server.cluster;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.lessThan;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Units and unit specs through their endpoints, then their rules. */
class UnitTest extends ClusterTestBase {

    private static final String H1 = "127.0.32.1";
    private static final String H2 = "127.0.32.2";
    private static final String H3 = "127.0.32.3";
    /**
     * Random eight-character prefix shared by the cluster name and the spec names, so the name
     * filter finds only this run's specs.
     */
    private static final String ID = UUID.randomUUID().toString().substring(0, 8);
    private static final String S = "/api/v2/ob/unitSpecs";
    /**
     * Static because JUnit creates a new instance per test method; it stays null until cluster()
     * first runs, in whichever test comes first.
     */
    private static Long cluster;

    @Test
    void units() throws Exception {
        String u = C + "/" + cluster() + "/units";
        long t1 = id(call(get(u).param("serverIp", H1)).andExpect(data("contents[1].tenantName", "t1")),
                "$.data.contents[1].tenantId");
        long unit = id(call(get(u).param("tenantId", "" + t1))
                .andExpect(data("contents[*].zoneName", contains("z1", "z2"))), "$.data.contents[0].obUnitId");
        String one = u + "/" + unit;
        // 3L << 30 is 3,221,225,472 bytes, or 3 GiB.
        call(get(one + "/stats").param("serverIp", H1)).andExpect(data("memoryAssigned", 3L << 30));
        // H2 is the only other z1 server; H3 sits in z2, and migrating there is refused below.
        call(get(one + "/migrateDestinations")).andExpect(data("servers[*].serverIp", contains(H2)));
        call(post(one + "/migrate"), migrate(unit, H2));
        call(get(one)).andExpect(data("migrateFromServerIp", H1));
        call(post(one + "/rollbackMigration"));
        call(get(one)).andExpect(data("serverIp", H1));
        // Only p2 has no tenant, so after the cleanup the cluster lists sys_pool and p1.
        call(post(u + "/tryDeleteUnusedUnit"));
        assertEquals("[sys_pool, p1]", operators.createObOperator(cluster)
                .query("SELECT NAME FROM DBA_OB_RESOURCE_POOLS", String.class).toString());

        call(post(one + "/migrate"), migrate(unit, H3)).andExpect(BAD_REQUEST);
        call(get(u + "/99999")).andExpect(NOT_FOUND);
    }

    @Test
    void unitSpecs() throws Exception {
        long small = id(call(post(S), spec("s", 2)), "$.data.id");
        long large = id(call(post(S), spec("l", 100)), "$.data.id");
        // Both specs match the ID name filter, in creation order; the ids are cast to int to match
        // the numbers JsonPath reads.
        call(get(S).param("name", ID).param("type", "FULL"))
                .andExpect(data("contents[*].id", contains((int) small, (int) large)));
        call(get(S + "/limitRule").param("clusterId", "" + cluster())).andExpect(data("maxCpuCore", lessThan(100.0)));
        call(put(S + "/" + small), "{\"cpuCore\":4,\"memorySize\":8}").andExpect(data("cpuCore", 4.0));
        call(delete(S + "/" + large)).andExpect(OK);

        call(post(S), spec("x", 1000)).andExpect(BAD_REQUEST);
    }

    private long cluster() throws Exception {
        if (cluster == null) {
            hostIds(H1, H2, H3);
            startStub("unit" + ID, 32001, H1 + ":32881:32882:z1", H2 + ":32881:32882:z1", H3 + ":32881:32882:z2");
            cluster = takeOver("takeOver", "unit" + ID, H1, 32881);
            // Splitting on ';' gives four statements, run in order because the pools need u1 and
            // the tenant needs p1.
            for (String sql : ("CREATE RESOURCE UNIT u1 MAX_CPU = 1, MEMORY_SIZE = '1G';CREATE RESOURCE POOL p1 UNIT = "
                    + "'u1', UNIT_NUM = 1, ZONE_LIST = ('z1','z2');CREATE TENANT t1 RESOURCE_POOL_LIST = ('p1');CREATE "
                    + "RESOURCE POOL p2 UNIT = 'u1', UNIT_NUM = 1, ZONE_LIST = ('z1')").split(";")) {
                operators.createObOperator(cluster).execute(sql);
            }
            call(post(C + "/" + cluster + "/sync"));
        }
        return cluster;
    }

    private static String migrate(long unit, String ip) {
        return "{\"obUnitId\":%d,\"serverIp\":\"%s\",\"serverPort\":32882}".formatted(unit, ip);
    }

    private static String spec(String name, int cpu) {
        return "{\"name\":\"" + ID + name + "\",\"type\":\"FULL\",\"cpuCore\":" + cpu + ",\"memorySize\":4}";
    }
}
