/*
 * Exercises cluster-level operations through ObClusterController on a one-server cluster on H1.
 * The first test to call cluster() creates that cluster through the create endpoint, and the other
 * tests reuse it. Each test sends a task request, then checks the outcome through endpoints, H1's
 * host folder, cluster parameters, the repository or open ports. transferToDistributed builds its
 * own cluster on H2 and extends it to a second zone on H3.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.service.job.shard.CheckClusterCgroupValueJob;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cgroup, CPU core binding, load type, JVM dependency and transfer to distributed via ObClusterController. */
class ClusterResourceTest extends ClusterTestBase {

    private static final String H1 = "127.0.26.1";
    private static final String H2 = "127.0.26.2";
    private static final String H3 = "127.0.26.3";
    private static final String ID = UUID.randomUUID().toString().substring(0, 8);
    private static final String NAME = "res" + ID;
    /**
     * Static, because JUnit makes a new instance for each test method by default; without it every
     * test would create another cluster. It stays null until the first call to cluster().
     */
    private static Long cluster;

    @Autowired
    private ObClusterRepository clusterRepository;

    @Test
    void cgroupSwitchCheckAndJob() throws Exception {
        String c = cluster();
        // With cgroup switched off, both the config check and the job (given an overview that also
        // says disabled) are expected to pass.
        task(post(c + "/switchCgroup"), "{\"enableCgroup\":false}");
        call(post(c + "/cgroupConfigCheck")).andExpect(data("passed", true));
        ObClusterOverviewEntity overview = new ObClusterOverviewEntity();
        overview.setId(cluster);
        overview.setName(NAME);
        overview.setStatus(ObClusterStatus.RUNNING);
        overview.setEnableCgroup(false);
        new CheckClusterCgroupValueJob().run(List.of(overview), 10);

        // The cluster parameter is switched on while the overview still says false. The check is
        // then expected to fail naming H1, and the job to throw an OcpException whose cause names
        // the cluster.
        operators.createObOperator(cluster).cluster().setParameter("enable_cgroup", "True");
        call(post(c + "/cgroupConfigCheck")).andExpect(data("passed", false))
                .andExpect(data("failedReasons[0]", containsString(H1)));
        OcpException failure = assertThrows(OcpException.class,
                () -> new CheckClusterCgroupValueJob().run(List.of(overview), 10));
        assertTrue(failure.getCause().getMessage().contains(NAME), failure.getCause().getMessage());
    }

    @Test
    void cpuCoreBinding() throws Exception {
        String c = cluster();
        // Binding core 0 is expected to write "0" into the observer's cpu_bind_core file under
        // H1's host folder.
        task(post(c + "/cpuCoreBindConfig"), "{\"cpuCores\":\"0\"}");
        call(get(c + "/serverBindCoreState")).andExpect(data("contents[0].state", "BOUND"));
        assertEquals("0", Files.readString(hosts.folder(H1).resolve("home/admin/observer/etc/cpu_bind_core")));
        long config = id(call(get(c + "/cpuCoreBindConfig")), "$.data.contents[0].id");
        // A second bind config is rejected while the server is already bound.
        call(post(c + "/cpuCoreBindConfig"), "{\"cpuCores\":\"1\"}").andExpect(BAD_REQUEST)
                .andExpect(error("OB_CPU_BIND_CORE_SERVER_BOUND"));

        // After the range becomes 0-4095, the server state is expected to read INVALID. The test
        // then unbinds that server by its id and expects UNBOUND.
        task(patch(c + "/cpuCoreBindConfig"), "{\"configId\":" + config + ",\"cpuCores\":\"0-4095\"}");
        long server = id(call(get(c + "/serverBindCoreState"))
                .andExpect(data("contents[0].state", "INVALID")), "$.data.contents[0].serverId");
        call(post(c + "/servers/batchSwitchBindCoreState"), "{\"serverIds\":[" + server + "],\"bind\":false}")
                .andExpect(OK);
        call(get(c + "/serverBindCoreState")).andExpect(data("contents[0].state", "UNBOUND"));
    }

    @Test
    void loadType() throws Exception {
        // Setting OLAP must change the cluster's large_query_threshold to 3600s and store the load
        // type in the metadata.
        call(put(cluster() + "/loadType").param("loadType", "OLAP")).andExpect(OK);
        assertEquals("3600s", operators.createObOperator(cluster).cluster().getParameter("large_query_threshold"));
        assertEquals(LoadType.OLAP, clusterRepository.findById(cluster).orElseThrow().getLoadType());
    }

    @Test
    void jvmDepsService() throws Exception {
        String c = cluster();
        // The service must listen on 26900 after start, refuse a second start, move to 26901 on
        // modify (freeing 26900), and stop listening once disabled.
        task(post(c + "/startJvmDepsService"), "{\"port\":26900}");
        assertTrue(listens(26900));
        call(post(c + "/startJvmDepsService"), "{\"port\":26900}")
                .andExpect(error("OB_JVM_DEPS_SERVICE_STATE_INVALID"));
        task(post(c + "/modifyJvmDepsService"), "{\"port\":26901,\"memorySize\":\"2G\"}");
        assertFalse(listens(26900));
        assertTrue(listens(26901));
        task(post(c + "/disableJvmDepsService"), "{}");
        assertFalse(listens(26901));
    }

    @Test
    void transferToDistributed() throws Exception {
        List<Long> hosts = hostIds(H1, H2, H3);
        // Starts with one zone z1 on H2's host; the transfer body then adds zone z2 on H3.
        long id = createCluster("dist" + ID, 26891, Map.of("z1", List.of(hosts.get(1))), Map.of());
        String body = "{\"rpmName\":\"" + RPM + "\",\"zones\":[{\"name\":\"z2\",\"hostIds\":[" + hosts.get(2) + "]}]}";
        task(post(C + "/" + id + "/transferToDistributed"), body);
        call(get(C + "/" + id)).andExpect(data("zones", hasSize(2)))
                .andExpect(data("zones[1].servers[0].status", "RUNNING"));
        // A second transfer of the same, now distributed, cluster is rejected.
        call(post(C + "/" + id + "/transferToDistributed"), body).andExpect(BAD_REQUEST)
                .andExpect(error("OB_TRANSFER_TO_DISTRIBUTED_INVALID"));
    }

    /**
     * Created lazily with SQL port 26881 on H1. hostIds registers all three hosts, but only the
     * first one is used here.
     */
    private String cluster() throws Exception {
        if (cluster == null) {
            cluster = createCluster(NAME, 26881, Map.of("z1", List.of(hostIds(H1, H2, H3).get(0))), Map.of());
        }
        return C + "/" + cluster;
    }

    /**
     * A successful TCP connect to H1 counts as listening; any IOException counts as not listening.
     */
    private static boolean listens(int port) {
        try (Socket socket = new Socket(H1, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
