/*
 * Exercises the per-host agent process endpoints and the monitor target endpoints against HostStub
 * hosts, with each test adding its own hosts through addHost. Process state is checked through the
 * API and also by binding or connecting to the monagent port on the host's address. Monitor
 * targets are checked through the API, the agent config read with HostAgentClient, and the
 * repository rows.
 */
package com.veldevel.ocp.server.compute;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AgentMonitorTargetRepository;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The agent process and monitor target APIs against stand-in hosts on 127.0.4.1-127.0.4.5. */
class HostAgentControllersTest extends ComputeTestBase {

    /**
     * Ends with a slash, so host ids are appended directly.
     */
    private static final String H = "/api/v2/compute/hosts/";

    @Autowired
    private HostAgentClient agentClient;
    @Autowired
    private AgentMonitorTargetRepository monitorTargetRepository;
    /**
     * The agent's HTTP port; the process at index 1 listens on the next port, agentPort + 1.
     */
    @Value("${ocp.agent.http.port}")
    private int agentPort;

    @BeforeEach
    void start() throws Exception {
        startHosts("127.0.4.1", "127.0.4.2", "127.0.4.3", "127.0.4.4", "127.0.4.5");
    }

    @Test
    void listGetRestartAndStopAgentProcesses() throws Exception {
        long host = addHost("127.0.4.1");
        String processes = H + host + "/agent/processes";
        // The processes come back in this order, so index 1 below is ocp_monagent.
        call(get(processes)).andExpect(data("contents[*].name", contains("ocp_logagent", "ocp_monagent")));
        long id = id(call(get(processes)), "$.data.contents[1].id");
        long pid = id(call(get(processes + "/" + id)).andExpect(data("status", "RUNNING"))
                .andExpect(data("port", agentPort + 1)), "$.data.pid");

        call(post(processes + "/" + id + "/stop")).andExpect(data("status", "STOPPED"));
        try (ServerSocket free = new ServerSocket()) {
            free.bind(new InetSocketAddress("127.0.4.1", agentPort + 1));
        }
        // Restart must run a process with a different pid, and connecting to the port then proves
        // it listens again, since the Socket constructor throws if the connection is refused.
        call(post(processes + "/" + id + "/restart")).andExpect(data("status", "RUNNING"))
                .andExpect(data("pid", not((int) pid)));
        new Socket("127.0.4.1", agentPort + 1).close();
        call(get(processes + "/" + id)).andExpect(data("status", "RUNNING"));
    }

    @Test
    void processOfAnotherOrUnknownHostIsNotFound() throws Exception {
        long host = addHost("127.0.4.2");
        long other = addHost("127.0.4.3");
        long id = id(call(get(H + host + "/agent/processes")), "$.data.contents[0].id");
        call(get(H + other + "/agent/processes/" + id)).andExpect(NOT_FOUND);
        call(post(H + other + "/agent/processes/" + id + "/stop")).andExpect(NOT_FOUND);
        call(get(H + "99999999/agent/processes")).andExpect(NOT_FOUND).andExpect(error("COMPUTE_RESOURCE_NOT_FOUND"))
                .andExpect(jsonPath("$.error.message").value("Host 99999999 does not exist"));
    }

    @Test
    void addAndRemoveMonitorTargets() throws Exception {
        long first = addHost("127.0.4.4");
        long second = addHost("127.0.4.5");
        // Shared prefix of the target body, left open so each call appends its own host list and
        // closing brackets.
        String target = "{\"serviceType\":\"OB_PROXY\",\"serviceName\":\"proxy1\",\"version\":\"4.2.0\","
                + "\"softwarePackageId\":7,\"hostMonitorInfos\":[";
        call(post("/api/v2/compute/monitorTargets/batchCreate"), target + "{\"hostId\":" + first
                + ",\"port\":2883},{\"hostId\":" + second + ",\"port\":2883}]}").andExpect(OK);
        // A second batchCreate for the first host with port 2885 replaces its target, so that
        // agent's config holds one target on 2885 while the second host keeps proxy1.
        call(post("/api/v2/compute/monitorTargets/batchCreate"), target + "{\"hostId\":" + first
                + ",\"port\":2885}]}").andExpect(OK);
        JsonNode targets = agentClient.get("127.0.4.4", "agent/config").path("monitorTargets");
        assertEquals(1, targets.size());
        assertEquals(2885, targets.get(0).path("port").asInt());
        assertEquals("proxy1", agentClient.get("127.0.4.5", "agent/config").at("/monitorTargets/0/serviceName")
                .asText());
        // The stored row keeps the softwarePackageId 7 sent in the body.
        assertEquals(7L, monitorTargetRepository.findByHostId(first).get(0).getSoftwarePackageId());

        // Deleting by service type and name clears the targets from both agents' configs and from
        // the database.
        call(post("/api/v2/compute/monitorTargets/batchDelete"), "{\"hostIds\":[" + first + "," + second
                + "],\"serviceType\":\"OB_PROXY\",\"serviceName\":\"proxy1\"}").andExpect(OK);
        for (String address : new String[] {"127.0.4.4", "127.0.4.5"}) {
            assertTrue(agentClient.get(address, "agent/config").path("monitorTargets").isEmpty());
        }
        assertTrue(monitorTargetRepository.findByHostId(second).isEmpty());
    }
}
