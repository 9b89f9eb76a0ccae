/*
 * Runs each ClusterSchedules job by hand against a two-server cluster, zones z1 and z2, that this
 * test takes over. It then checks what the job wrote to the metadata, or the message it failed
 * with. The sync jobs must record tenant t1, H1 as a root server, a system event and an idle
 * compaction after the major freeze. The check jobs are judged by whether their message names this
 * cluster: first with servers running, then stopped, then restarted. Finally the start listener
 * runs after proxyro's password has been changed. The test waits for task definition 999989 to
 * reappear disabled and for proxyro to sign in with ROOT_PASSWORD again.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSystemEventRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskDefinitionRepository;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.server.common.scheduled.ClusterSchedules;
import com.veldevel.stubs.ob.ObServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationRunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ClusterSchedules' jobs and the start listener on a taken-over two-server stand-in cluster. */
class ClusterSchedulesTest extends ClusterTestBase {

    private static final String H1 = "127.0.25.1";
    private static final String H2 = "127.0.25.2";

    @Autowired
    private ClusterSchedules schedules;
    @Autowired
    @Qualifier("applicationStartedListener")
    private ApplicationRunner listener;
    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private ObClusterSystemEventRepository eventRepository;
    @Autowired
    private ObClusterCompactionRepository compactionRepository;
    @Autowired
    private TaskDefinitionRepository taskDefinitionRepository;

    /**
     * Returns "" on success and otherwise the failure message, where a message-less throwable
     * gives "null". Callers only test contains(name), so just a failure naming this cluster
     * counts.
     */
    private static String run(Executable job) {
        try {
            job.execute();
            return "";
        } catch (Throwable e) {
            return String.valueOf(e.getMessage());
        }
    }

    @Test
    void schedulesKeepTheRecordsAndCheckTheCluster() throws Exception {
        hostIds(H1, H2);
        String name = "sched" + UUID.randomUUID().toString().substring(0, 8);
        startStub(name, 25001, H1 + ":25881:25882:z1", H2 + ":25881:25882:z2");
        long id = takeOver("takeOver", name, H1, 25881);
        ObOperator sys = operators.createObOperator(id);
        sys.execute("CREATE RESOURCE UNIT u1 MAX_CPU = 1, MEMORY_SIZE = '1G'");
        sys.execute("CREATE RESOURCE POOL p1 UNIT = 'u1', UNIT_NUM = 1, ZONE_LIST = ('z1','z2')");
        sys.execute("CREATE TENANT t1 RESOURCE_POOL_LIST = ('p1')");
        sys.execute("ALTER SYSTEM MAJOR FREEZE");

        run(schedules::syncClusterInfo);
        assertTrue(tenants.findByObClusterId(id).stream().map(ObTenantEntity::getName).toList().contains("t1"));
        run(schedules::syncRootServer);
        assertTrue(clusterRepository.findById(id).orElseThrow().getRootServers().contains(H1));
        run(schedules::syncClusterSystemEvent);
        assertTrue(eventRepository.findFirstByObClusterIdOrderByTimestampDesc(id).isPresent());
        run(schedules::collectAllClusterCompaction);
        ObClusterCompactionEntity compaction = compactionRepository.findFirstByObClusterIdOrderByFrozenScnDesc(id)
                .orElseThrow();
        assertEquals("IDLE", compaction.getStatus());
        // The test expects the freeze to have produced a frozen SCN above 1.
        assertTrue(compaction.getFrozenScn() > 1);

        assertFalse(run(schedules::checkClusterRootServer).contains(name));
        // Stopping both servers through SQL should make the root-server and log-stream-leader
        // checks fail naming the cluster. Restarting H1 alone is expected to satisfy the leader
        // check.
        sys.execute("ALTER SYSTEM STOP SERVER ?", H1 + ":25882");
        sys.execute("ALTER SYSTEM STOP SERVER ?", H2 + ":25882");
        assertTrue(run(schedules::checkClusterRootServer).contains(name));
        assertTrue(run(schedules::checkTenantLogStreamLeader).contains(name));
        sys.execute("ALTER SYSTEM START SERVER ?", H1 + ":25882");
        assertFalse(run(schedules::checkTenantLogStreamLeader).contains(name));

        // Stopping the server processes themselves leaves the cluster unreachable, so
        // checkClusterStatus marks it UNAVAILABLE. Restarting both with the ids and ports given to
        // startStub brings it back to RUNNING.
        ObServer.find(name, H1, 25882).stop();
        ObServer.find(name, H2, 25882).stop();
        assertTrue(run(schedules::checkClusterStatus).contains(name));
        assertEquals(ObClusterStatus.UNAVAILABLE, clusterRepository.findById(id).orElseThrow().getStatus());
        ObServer.start(H1, name, 25001, "z1", 25881, 25882, Map.of(), "4.2.1.0");
        ObServer.start(H2, name, 25001, "z2", 25881, 25882, Map.of(), "4.2.1.0");
        assertFalse(run(schedules::checkClusterStatus).contains(name));
        assertEquals(ObClusterStatus.RUNNING, clusterRepository.findById(id).orElseThrow().getStatus());

        // Gives proxyro a different password, so the sign-in below only passes once the listener
        // has set it back.
        sys.user().changePassword("proxyro", "Other@Pass1");
        // Removing this definition first means its reappearance shows that the listener ran.
        taskDefinitionRepository.deleteById(999989L);
        listener.run(null);
        // Polls up to 100 times at 100 ms, about 10 s, before asserting.
        for (int i = 0; i < 100 && taskDefinitionRepository.findById(999989L).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(taskDefinitionRepository.findById(999989L).orElseThrow().getEnabled());
        String url = "jdbc:mariadb://" + H1 + ":25881/";
        // Polls the same way until proxyro of this cluster can sign in with ROOT_PASSWORD.
        for (int i = 0; i < 100 && !signsIn(url, "proxyro@sys#" + name, ROOT_PASSWORD); i++) {
            Thread.sleep(100);
        }
        assertTrue(signsIn(url, "proxyro@sys#" + name, ROOT_PASSWORD));
    }

    /**
     * Any SQLException, including a refused connection, counts as a failed sign-in.
     */
    private static boolean signsIn(String url, String user, String password) {
        try (Connection ignored = DriverManager.getConnection(url, user, password)) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
