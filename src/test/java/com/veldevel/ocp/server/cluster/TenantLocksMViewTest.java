/*
 * Checks a tenant's materialized views, row locks and deadlock reports through the REST API, while
 * JDBC connections to the tenant create the states being reported. A view is refreshed and listed
 * first. Two connections with autocommit off then take row locks and build a two-transaction
 * deadlock twice, with the cluster's deadlocks setting posted as false and then true, before the
 * deadlock history is read.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** A tenant's materialized views, row locks and deadlocks, on a stand-in cluster. */
class TenantLocksMViewTest extends ClusterTestBase {

    /**
     * Appending a row id completes the statement, so U + 2 is also the sqlText expected in the
     * history.
     */
    private static final String U = "UPDATE o SET v = 0 WHERE id = ";

    @Test
    void mviewsLocksAndDeadlocks() throws Exception {
        String name = "lk" + System.currentTimeMillis();
        long id = clusterWithT1(name, 41, 2);
        ObTenantEntity tenant = tenant(id, "t1");
        String t = C + "/" + id + "/tenants/" + tenant.getId();
        ObOperator t1 = operators.createTenantObOperator(tenant);
        t1.execute("CREATE TABLE o(id INT PRIMARY KEY, v INT)");
        t1.execute("INSERT INTO o VALUES (1, 10), (2, 20)");
        // Built over rows 1 and 2, the sum is 30; after row 3 and an explicit refresh it reads 10
        // + 20 + 30 = 60.
        t1.execute("CREATE MATERIALIZED VIEW mv REFRESH COMPLETE ON DEMAND AS SELECT SUM(v) s FROM o");
        t1.execute("INSERT INTO o VALUES (3, 30)");
        t1.execute("CALL DBMS_MVIEW.REFRESH('mv')");
        assertEquals(60L, t1.query("SELECT s FROM mv", Long.class).get(0));
        call(get(t + "/mviews")).andExpect(data("contents[*].refreshMethod", contains("COMPLETE")));
        call(get(t + "/mviews/history")).andExpect(data("contents[*].timeout", contains(false)));
        call(get(t + "/mviews/history?onlyTimeout=true")).andExpect(jsonPath("$.data.contents").isEmpty());

        try (Connection a = connect(name); Connection b = connect(name)) {
            // The uncommitted update keeps row 1 locked, so PUBLIC.O is listed until the commit.
            a.createStatement().executeUpdate(U + 1);
            call(get(t + "/rowlock")).andExpect(data("contents[*].id1", contains("PUBLIC.O")));
            a.commit();
            call(get(t + "/rowlock")).andExpect(jsonPath("$.data.contents").isEmpty());
            for (boolean enabled : new boolean[] {false, true}) {
                call(post(C + "/" + id + "/deadlocks?enabled=" + enabled));
                deadlock(a, b, t);
            }
        }
        call(get(t + "/deadlocks/history?size=1&sort=cycleIdx")).andExpect(data("contents[*].role", contains("victim")))
                .andExpect(data("contents[0].sqlText", U + 2)).andExpect(data("page.totalElements", 2));
    }

    /**
     * a locks row 2 and b locks row 1; a then waits on row 1 in a pool thread, and b's update of
     * row 2 closes the cycle and is expected to fail with code 1213. The sleep gives a's wait time
     * to show as a TX lock, and the commit and rollback close both transactions for the next
     * round.
     */
    private void deadlock(Connection a, Connection b, String t) throws Exception {
        a.createStatement().executeUpdate(U + 2);
        b.createStatement().executeUpdate(U + 1);
        Future<Integer> waiting = ForkJoinPool.commonPool().submit(() -> a.createStatement().executeUpdate(U + 1));
        Thread.sleep(500);
        call(get(t + "/rowlock")).andExpect(data("contents[*].type", hasItem("TX")));
        call(get(t + "/deadlocks")).andExpect(jsonPath("$.data.contents").isEmpty());
        assertEquals(1213, assertThrows(SQLException.class, () -> b.createStatement().executeUpdate(U + 2))
                .getErrorCode());
        waiting.get();
        a.commit();
        b.rollback();
    }

    /**
     * Connects to tenant t1 as root@t1#<cluster> with autocommit off, so each connection keeps its
     * locks until commit or rollback.
     */
    private static Connection connect(String cluster) throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.41.1:41881/?autocommit=false", "root@t1#" + cluster,
                null);
    }
}
