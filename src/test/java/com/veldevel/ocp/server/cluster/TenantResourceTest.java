package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.obsdk.operator.ObOperator;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** ObTenantResourceController on a tenant of a taken-over stand-in cluster, refusals included. */
class TenantResourceTest extends ClusterTestBase {

    @Test
    void resourceManagerOfATenant() throws Exception {
        hostIds("127.0.34.1");
        String name = "rm" + System.currentTimeMillis();
        startStub(name, 34001, "127.0.34.1:34881:34882:z1");
        long id = takeOver("takeOver", name, "127.0.34.1", 34881);
        ObOperator sys = operators.createObOperator(id);
        sys.execute("CREATE RESOURCE UNIT u1 MAX_CPU = 2, MEMORY_SIZE = '2G'");
        sys.execute("CREATE RESOURCE POOL p1 UNIT = 'u1', UNIT_NUM = 1, ZONE_LIST = ('z1')");
        sys.execute("CREATE TENANT t1 RESOURCE_POOL_LIST = ('p1')");
        call(post(C + "/" + id + "/sync"));
        String t = C + "/" + id + "/tenants/" + tenant(id, "t1").getId();
        String g = t + "/consumerGroups";
        String p = t + "/resourcePlans";
        call(get(t + "/resourceConfig")).andExpect(data("maxCpu", 2.0));

        call(post(g), "{\"name\":\"g1\",\"comment\":\"tp\"}").andExpect(data("comment", "tp"));
        call(post(g), "{\"name\":\"g2\"}");
        call(patch(g + "/g2"), "{\"comment\":\"ap\"}");
        call(get(g)).andExpect(data("contents[*].comment", contains("tp", "ap")));
        call(post(g), "{\"name\":\"g1\"}").andExpect(status().isBadRequest());
        call(patch(g + "/g9"), "{}").andExpect(status().isNotFound());

        call(post(p), "{\"name\":\"day\",\"directives\":[{\"groupName\":\"g1\",\"utilizationLimit\":80},"
                + "{\"groupName\":\"g2\"}]}").andExpect(data("directives[*].utilizationLimit", contains(80, 100)));
        call(patch(p + "/day"), "{\"comment\":\"c\",\"directives\":[{\"groupName\":\"g2\",\"mgmtP1\":30}]}");
        call(get(p + "/day")).andExpect(data("comment", "c")).andExpect(data("directives[*].mgmtP1", contains(30)));
        call(post(p + "/day/enable"));
        call(get(p)).andExpect(data("contents[*].enabled", contains(true)));
        call(get(t + "/resourceConfig")).andExpect(data("resourceManagerPlan", "day"));
        call(post(p + "/day/disable"));
        call(get(p + "/day")).andExpect(data("enabled", false));
        call(post(p), "{\"name\":\"day\"}").andExpect(status().isBadRequest());
        call(delete(g + "/g2"));
        call(get(p + "/day")).andExpect(data("directives.length()", 0));
        call(delete(p + "/day"));
        call(post(p + "/day/enable")).andExpect(status().isNotFound());
        call(get(C + "/" + id + "/tenants/999999999/consumerGroups")).andExpect(status().isNotFound());
    }
}
