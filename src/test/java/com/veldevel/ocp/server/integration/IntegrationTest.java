package com.veldevel.ocp.server.integration;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.server.common.scheduled.LogServiceSchedules;
import com.veldevel.stubs.integration.IntegrationServiceStub;
import com.veldevel.stubs.integration.IntegrationServiceStub.Kind;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Integrations validated against their stand-ins, service discovery, and the log-service clusters' sync. */
class IntegrationTest extends ClusterTestBase {

    private static final String I = "/api/v2/integration/";

    @Autowired
    private LogServiceSchedules schedules;
    @Autowired
    private LogServiceClusterRepository logServiceClusters;

    private String body(String name, String address, String password) {
        return "{\"name\":\"" + name + "\",\"address\":\"" + address + "\",\"username\":\"u\""
                + (password == null ? "}" : ",\"password\":\"" + password + "\"}");
    }

    @Test
    void prometheusIntegrations() throws Exception {
        try (IntegrationServiceStub stub = IntegrationServiceStub.start(Kind.PROMETHEUS, 0, "u", "p2", null)) {
            String p = I + "prometheus";
            String name = "prom" + System.nanoTime();
            long id = create(p, body(name, stub.getBaseUrl(), "p1"));
            create(p, body(name + "b", stub.getBaseUrl(), "p2"));
            call(get(p).param("keyword", name)).andExpect(data("contents", hasSize(2)))
                    .andExpect(jsonPath("$.data.contents[0].password").doesNotExist());
            call(post(p + "/validateName"), body(name, "http://x", "")).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
            call(put(p + "/" + id), body(name, stub.getBaseUrl(), null).replace("\"u\"", "\"u\",\"description\":"
                    + "\"d\"")).andExpect(data("description", "d"));
            call(put(p + "/changeStatus/" + id), body(name, stub.getBaseUrl(), "").replace("}", ",\"enabled\":"
                    + "false}")).andExpect(data("success", true));
            call(get(p).param("keyword", name)).andExpect(data("contents[1].enabled", false));
            call(post(p + "/validate"), body(name, stub.getBaseUrl(), "p2")).andExpect(data("succeeded", true));
            call(post(p + "/validate/" + id)).andExpect(BAD_REQUEST);
            long task = id(call(put(p + "/changeAuthPd/" + id), body(name, stub.getBaseUrl(), "p2")),
                    "$.data.taskInstance.id");
            awaitTask(adminSession(), task);
            call(post(p + "/validate/" + id)).andExpect(data("succeeded", true));
            call(delete(p + "/" + id)).andExpect(data("name", name));
        }
    }

    @Test
    void esAndLogServiceIntegrations() throws Exception {
        try (IntegrationServiceStub es = IntegrationServiceStub.start(Kind.ELASTICSEARCH, 0, "u", "e1", null);
                IntegrationServiceStub sls = IntegrationServiceStub.start(Kind.LOG_SERVICE, 0, "key", "s1", "ocp")) {
            String name = "es" + System.nanoTime();
            long id = create(I + "es", body(name, es.getBaseUrl(), "e1"));
            call(put(I + "es/" + id), body(name, es.getBaseUrl(), null)).andExpect(OK);
            call(get(I + "es").param("keyword", name)).andExpect(data("contents", hasSize(1)));
            call(put("/api/v2/credentials/encryptSecretKey"), "{\"newSecretKey\":\"" + name + "\"}");
            call(post(I + "es/validate/" + id)).andExpect(data("succeeded", true));
            call(post(I + "es/validate"), body(name, es.getBaseUrl(), "bad")).andExpect(BAD_REQUEST);
            call(delete(I + "es/" + id)).andExpect(OK);

            String sl = "{\"name\":\"" + name + "\",\"endpoint\":\"" + sls.getBaseUrl() + "\",\"project\":\"ocp\","
                    + "\"accessKeyId\":\"key\",\"accessSecret\":\"%s\"}";
            long slsId = create(I + "sls", String.format(sl, "s1"));
            call(get(I + "sls").param("keyword", name)).andExpect(data("contents[0].project", "ocp"));
            call(post(I + "sls/validate/" + slsId)).andExpect(data("succeeded", true));
            call(post(I + "sls/validate"), String.format(sl, "bad")).andExpect(BAD_REQUEST);
            call(put(I + "sls/" + slsId), String.format(sl, "s2")).andExpect(OK);
            call(post(I + "sls/validate/" + slsId)).andExpect(BAD_REQUEST);
            call(delete(I + "sls/" + slsId)).andExpect(OK);

            LogServiceClusterEntity up = new LogServiceClusterEntity();
            up.setName("ls" + System.nanoTime());
            up.setEndpoint(sls.getBaseUrl());
            up.setStatus(LogServiceClusterStatus.ABNORMAL);
            LogServiceClusterEntity down = new LogServiceClusterEntity();
            down.setName(up.getName() + "b");
            down.setEndpoint("http://127.0.0.1:1");
            down.setStatus(LogServiceClusterStatus.RUNNING);
            logServiceClusters.saveAll(List.of(up, down));
            schedules.syncLogServiceClustersStatus();
            assertEquals(LogServiceClusterStatus.RUNNING, logServiceClusters.findById(up.getId()).get().getStatus());
            assertEquals(LogServiceClusterStatus.ABNORMAL, logServiceClusters.findById(down.getId()).get().getStatus());
            logServiceClusters.deleteAll(List.of(up, down));
        }
    }

    @Test
    void serviceDiscovery() throws Exception {
        hostIds("127.0.61.1");
        String sd = "/api/v2/monitor/prometheus_sd";
        call(get(sd + "/ocp-agent")).andExpect(jsonPath("$[0].targets", hasItem("127.0.61.1:62888")));
        call(get(sd + "/ocp-server")).andExpect(jsonPath("$[0].labels.job").value("ocp-server"));
        call(get(sd)).andExpect(jsonPath("$[*].labels.job", hasItem("ocp-server")))
                .andExpect(jsonPath("$[*].targets[*]", hasItem("127.0.61.1:62888")));
        call(get(sd + "/opensearch")).andExpect(jsonPath("$", hasSize(0)));
        call(get(sd + "/biz-targets")).andExpect(OK);
    }
}
