package com.veldevel.ocp.server.backup;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.metadb.repo.mc.ReplicationTaskRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.ha.mc.scheduler.ReplicationTaskScheduler;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Multi-cluster mode, on for the class: this platform (1) has one peer (2) whose metadb is this one, so that a
 * replication task written to the peer is run by this platform's own ReplicationTaskScheduler (polled here, as
 * MultiClusterSchedules would); the primary cluster is thus "managed by the peer".
 */
class MultiClusterTest extends ClusterTestBase {

    private static final String H1 = "127.0.51.1";
    private static final String H2 = "127.0.51.2";
    private static final String NAME = UUID.randomUUID().toString().substring(0, 8);

    @Autowired
    private OcpClusterProperty property;
    @Autowired
    private ReplicationTaskScheduler scheduler;
    @Autowired
    private ReplicationTaskRepository tasks;
    @Autowired
    private ObClusterRepository clusters;
    @Value("${spring.datasource.url}")
    private String metadb;
    private ScheduledExecutorService daemon;

    @BeforeEach
    void modeOn() {
        OcpClusterProperty.Peer peer = new OcpClusterProperty.Peer();
        peer.setId(2L);
        peer.setJdbcUrl(metadb);
        peer.setUsername("ocp");
        peer.setPassword("ocp");
        property.setPeers(List.of(peer));
        property.setMultiClusterModeEnabled(true);
        daemon = Executors.newSingleThreadScheduledExecutor();
        daemon.scheduleWithFixedDelay(scheduler::scheduleOnce, 0, 200, TimeUnit.MILLISECONDS);
    }

    @AfterEach
    void modeOff() {
        daemon.shutdownNow();
        property.setMultiClusterModeEnabled(false);
        property.setPeers(List.of());
    }

    @Test
    void clusterSwitchoverFailoverDisconnectThroughThePeer() throws Exception {
        hostIds(H1, H2);
        int obClusterId = ThreadLocalRandom.current().nextInt(100_000, 900_000);
        startStub("a" + NAME, obClusterId, H1 + ":51001:51002:zone1");
        startStub("b" + NAME, obClusterId + 1, H2 + ":51001:51002:zone1");
        long a = takeOver("takeOver", "a" + NAME, H1, 51001);
        long b = takeOver("takeOver", "b" + NAME, H2, 51001);
        addStandby(obClusterId + 1);
        call(post(C + "/" + b + "/switchoverPreCheck"), null).andExpect(jsonPath("$.data.passed").value(true))
                .andExpect(jsonPath("$.data.items[3].name").value("a" + NAME + " status"));
        waitTask(id(call(post(C + "/" + b + "/switchover"), null), "$.data.id"), "SUCCESSFUL");
        assertEquals("STANDBY", clusters.findById(a).orElseThrow().getType());
        assertEquals("PRIMARY", clusters.findById(b).orElseThrow().getType());
        call(post(C + "/" + a + "/failoverPreCheck"), null).andExpect(jsonPath("$.data.passed").value(true));
        waitTask(id(call(post(C + "/" + a + "/failover"), null), "$.data.id"), "SUCCESSFUL");
        assertEquals("PRIMARY", clusters.findById(a).orElseThrow().getType());
        addStandby(obClusterId + 1);
        String body = "{\"standbyClusterId\":" + b + "}";
        call(post(C + "/" + b + "/disconnectStandbyClusterPreCheck"), body)
                .andExpect(jsonPath("$.data.passed").value(true));
        waitTask(id(call(post(C + "/" + b + "/disconnectStandbyCluster"), body), "$.data.id"), "SUCCESSFUL");
        assertEquals("PRIMARY", clusters.findById(b).orElseThrow().getType());
        assertEquals("SUCCESSFUL", tasks.findAll().stream().filter(t -> t.getParams().contains("b" + NAME)
                && t.getOperation().endsWith("removeStandby")).findFirst().orElseThrow().getStatus());
    }

    /** Makes cluster b the standby of cluster a in the clusters themselves. */
    private void addStandby(long standbyObClusterId) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + H1 + ":51001/", "root@sys#a"
                + NAME, ROOT_PASSWORD)) {
            connection.createStatement().execute("ALTER SYSTEM ADD CLUSTER 'b" + NAME + "' CLUSTER_ID = "
                    + standbyObClusterId);
        }
    }
}
