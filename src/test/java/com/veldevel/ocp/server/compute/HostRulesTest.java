/*
 * Checks the periodic host jobs by calling the HostSchedules methods directly, and tests the
 * validation and error paths of the catalog and host endpoints on three HostStub hosts. The first
 * test stops and restarts a host between runs of the checks, then reads back its status, agent
 * config, alarms and CPU binding state. The other two tests assert the HTTP status and error code
 * for duplicates, missing references, resources in use and hosts in the wrong state. Host service
 * and CPU binding rows are saved through repositories to set up the state the checks read.
 */
package com.veldevel.ocp.server.compute;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigRepository;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceRepository;
import com.veldevel.ocp.server.common.scheduled.HostSchedules;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The periodic host checks, and the rules and error paths of the compute API, on 127.0.3.21-127.0.3.23. */
class HostRulesTest extends ComputeTestBase {

    private static final String H = "/api/v2/compute/hosts";

    @Autowired
    private HostSchedules hostSchedules;
    @Autowired
    private HostServiceRepository hostServiceRepository;
    @Autowired
    private HostAgentRepository hostAgentRepository;
    @Autowired
    private CpuBindCoreConfigRepository configRepository;
    @Autowired
    private CpuBindCoreServerStateRepository stateRepository;

    @BeforeEach
    void start() throws Exception {
        startHosts("127.0.3.21", "127.0.3.22", "127.0.3.23");
    }

    /**
     * Imports a host with kind VIRTUAL_MACHINE, added by replacing the body's only closing brace,
     * and returns the host id.
     */
    private long importHost(String address, long[] idcAndType) throws Exception {
        return create(H + "/import", importBody(address, idcAndType, credential()).replace("}",
                ",\"kind\":\"VIRTUAL_MACHINE\"}"));
    }

    @Test
    void hostChecksSeeAStoppedHostOfflineAndBackOnline() throws Exception {
        long id = addHost("127.0.3.21");
        CpuBindCoreConfigEntity fits = new CpuBindCoreConfigEntity();
        fits.setCpuCores("0");
        CpuBindCoreConfigEntity tooMany = new CpuBindCoreConfigEntity();
        tooMany.setCpuCores("0-4095");
        CpuBindCoreServerStateEntity bound = state(configRepository.save(fits).getId());
        CpuBindCoreServerStateEntity invalid = state(configRepository.save(tooMany).getId());

        // The checks are called directly rather than waited for, so the change shows at once: with
        // the host stopped, it is OFFLINE and its agent UNREACHABLE.
        hosts.stop("127.0.3.21");
        hostSchedules.checkHostStatus();
        hostSchedules.checkHostAgentStatus();
        call(get(H + "/" + id)).andExpect(data("status", "OFFLINE")).andExpect(data("agentStatus", "UNREACHABLE"));
        // After the restart each check runs once, and each assertion below reads what one of them
        // wrote.
        hosts.restart("127.0.3.21");
        hostSchedules.checkHostStatus();
        hostSchedules.checkHostAgentStatus();
        hostSchedules.checkHostClockDiff();
        hostSchedules.checkHostVersion();
        hostSchedules.refreshAgentConfig();
        hostSchedules.getHostAgentAlarms();
        hostSchedules.checkCpuBindCore();
        call(get(H + "/" + id)).andExpect(data("status", "ONLINE")).andExpect(data("agentStatus", "RUNNING"))
                .andExpect(jsonPath("$.data.clockDiffMillis").isNumber());
        // refreshAgentConfig writes alarm settings into agent.conf.
        assertTrue(Files.readString(hosts.folder("127.0.3.21").resolve("agent/agent.conf"))
                .contains("alarm.disk.usage.percent"));
        // getHostAgentAlarms records an alarm time on the newest agent row.
        assertNotNull(hostAgentRepository.findByHostIdOrderByIdDesc(id).get(0).getAlarmTime());
        assertEquals("BOUND", stateRepository.findById(bound.getId()).orElseThrow().getState());
        assertEquals("INVALID", stateRepository.findById(invalid.getId()).orElseThrow().getState());
        stateRepository.deleteAll(List.of(bound, invalid));
    }

    private CpuBindCoreServerStateEntity state(Long configId) {
        CpuBindCoreServerStateEntity state = new CpuBindCoreServerStateEntity();
        state.setConfigId(configId);
        state.setServerIp("127.0.3.21");
        return stateRepository.save(state);
    }

    @Test
    void catalogRules() throws Exception {
        // One random name serves for both the region and the IDC; no VPC gets it, so the getByUk
        // lookup at the end finds none.
        String name = "rule-" + UUID.randomUUID();
        long region = create("/api/v2/compute/regions", "{\"name\":\"" + name + "\"}");
        // Creating the same region name again is a conflict, an empty name is a bad request, and
        // region id 0 is not found.
        call(post("/api/v2/compute/regions"), "{\"name\":\"" + name + "\"}").andExpect(CONFLICT)
                .andExpect(error("COMPUTE_RESOURCE_ALREADY_EXISTS"));
        call(post("/api/v2/compute/regions"), "{\"name\":\"\"}").andExpect(BAD_REQUEST);
        call(post("/api/v2/compute/idcs"), "{\"name\":\"" + name + "\",\"regionId\":0}").andExpect(NOT_FOUND);
        // An azone IDC is left out of the list when nonAzone=true.
        long idc = create("/api/v2/compute/idcs", "{\"name\":\"" + name + "\",\"regionId\":" + region
                + ",\"azone\":true}");
        call(get("/api/v2/compute/idcs").param("nonAzone", "true"))
                .andExpect(jsonPath("$.data.contents[?(@.id == " + idc + ")]", hasSize(0)));
        // A region that holds an IDC cannot be deleted, nor can the host type or the IDC once a
        // host is imported into them.
        call(delete("/api/v2/compute/regions/" + region)).andExpect(BAD_REQUEST)
                .andExpect(error("COMPUTE_RESOURCE_IN_USE"));
        long[] idcAndType = idcAndType();
        importHost("127.0.3.22", idcAndType);
        call(delete("/api/v2/compute/hostTypes/" + idcAndType[1])).andExpect(BAD_REQUEST);
        call(delete("/api/v2/compute/idcs/" + idcAndType[0])).andExpect(BAD_REQUEST);
        // getByUk for an unknown name answers without a data field rather than with 404.
        call(get("/api/v2/compute/vpcs/getByUk").param("name", name)).andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void hostRules() throws Exception {
        long[] idcAndType = idcAndType();
        long id = importHost("127.0.3.23", idcAndType);
        call(post(H + "/import"), importBody("127.0.3.23", idcAndType, 1)).andExpect(CONFLICT);
        call(post(H + "/import"), importBody("127.0.3.29", idcAndType, 1))
                .andExpect(status().isInternalServerError()).andExpect(error("COMPUTE_HOST_AGENT_REQUEST_FAILED"));
        call(get(H + "/0")).andExpect(NOT_FOUND);
        // An imported host cannot be started, and before any check has run there is no repair
        // report and nothing to repair.
        call(post(H + "/" + id + "/start")).andExpect(BAD_REQUEST).andExpect(error("COMPUTE_HOST_STATUS_INVALID"));
        call(get(H + "/" + id + "/repairSystemInfoReport")).andExpect(NOT_FOUND);
        call(post(H + "/" + id + "/repairSystemInfo")).andExpect(NOT_FOUND);
        // Unknown product types are rejected with their own error code.
        call(post(H + "/" + id + "/checkSystemInfo"), "{\"productTypes\":[\"NO_SUCH\"]}")
                .andExpect(error("COMPUTE_PRODUCT_TYPE_INVALID"));

        // A service row ties the host to OB_SERVER 7 under the name cluster-<id>; the searches and
        // the delete below depend on it.
        HostServiceEntity service = new HostServiceEntity();
        service.setHostId(id);
        service.setServiceType(HostServiceType.OB_SERVER);
        service.setServiceId(7L);
        service.setServiceName("cluster-" + id);
        hostServiceRepository.save(service);
        call(get(H + "/findHostByParams").param("clusterName", "cluster-" + id).param("innerIpAddress",
                "127.0.3.23")).andExpect(data("contents[0].id", id));
        // serviceTypeAndId takes TYPE:id, and excludedServiceType drops the only host in this IDC.
        call(get(H).param("serviceTypeAndId", "OB_SERVER:7").param("kind", "VIRTUAL_MACHINE")
                .param("idcId", String.valueOf(idcAndType[0]))).andExpect(data("contents", hasSize(1)));
        call(get(H).param("excludedServiceType", "OB_SERVER").param("idcId", String.valueOf(idcAndType[0])))
                .andExpect(data("contents", hasSize(0)));
        // A host that has a service cannot be deleted normally.
        call(delete(H + "/" + id)).andExpect(BAD_REQUEST).andExpect(error("COMPUTE_RESOURCE_IN_USE"));
        // Once stopped, the host fails remote info with 500 and tryConnect reports both channels
        // down, yet batchDelete with forceDelete succeeds.
        hosts.stop("127.0.3.23");
        call(get(H + "/" + id + "/remoteHostInfo")).andExpect(status().isInternalServerError());
        call(post(H + "/" + id + "/tryConnect")).andExpect(data("sshConnected", false))
                .andExpect(data("agentConnected", false));
        long task = id(call(post(H + "/batchDelete"), "{\"hostIds\":[" + id + "],\"forceDelete\":true}"),
                "$.data.contents[0].id");
        waitTask(task, "SUCCESSFUL");
        call(get(H + "/" + id)).andExpect(NOT_FOUND);
    }
}
