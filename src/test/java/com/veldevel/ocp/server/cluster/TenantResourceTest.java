/*
 * Walks one tenant's resource manager through the REST API: consumer groups and resource plans are
 * created, patched, enabled, disabled and deleted, with each step checked against the last,
 * followed by the refused requests.
 */
package com.veldevel.ocp.server.cluster;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;

/** ObTenantResourceController on a tenant of a taken-over stand-in cluster, refusals included. */
class TenantResourceTest extends ClusterTestBase {

    @Test
    void resourceManagerOfATenant() throws Exception {
        long id = clusterWithT1("rm" + System.currentTimeMillis(), 34, 2);
        String t = C + "/" + id + "/tenants/" + tenant(id, "t1").getId();
        String g = t + "/consumerGroups";
        String p = t + "/resourcePlans";
        call(get(t + "/resourceConfig")).andExpect(data("maxCpu", 2.0));

        call(post(g), "{\"name\":\"g1\",\"comment\":\"tp\"}").andExpect(data("comment", "tp"));
        call(post(g), "{\"name\":\"g2\"}");
        call(patch(g + "/g2"), "{\"comment\":\"ap\"}");
        call(get(g)).andExpect(data("contents[*].comment", contains("tp", "ap")));
        // Reusing g1's name is refused with 400, and patching the unknown group g9 gives 404.
        call(post(g), "{\"name\":\"g1\"}").andExpect(BAD_REQUEST);
        call(patch(g + "/g9"), "{}").andExpect(NOT_FOUND);

        // g2 is given no utilizationLimit and comes back with 100, next to g1's 80.
        call(post(p), "{\"name\":\"day\",\"directives\":[{\"groupName\":\"g1\",\"utilizationLimit\":80},"
                + "{\"groupName\":\"g2\"}]}").andExpect(data("directives[*].utilizationLimit", contains(80, 100)));
        // The patch is expected to leave only g2's directive, with mgmtP1 30, so deleting g2 below
        // leaves the plan with no directives.
        call(patch(p + "/day"), "{\"comment\":\"c\",\"directives\":[{\"groupName\":\"g2\",\"mgmtP1\":30}]}");
        call(get(p + "/day")).andExpect(data("comment", "c")).andExpect(data("directives[*].mgmtP1", contains(30)));
        call(post(p + "/day/enable"));
        call(get(p)).andExpect(data("contents[*].enabled", contains(true)));
        // Enabling day makes it the tenant's resourceManagerPlan in resourceConfig.
        call(get(t + "/resourceConfig")).andExpect(data("resourceManagerPlan", "day"));
        call(post(p + "/day/disable"));
        call(get(p + "/day")).andExpect(data("enabled", false));
        call(post(p), "{\"name\":\"day\"}").andExpect(BAD_REQUEST);
        call(delete(g + "/g2"));
        call(get(p + "/day")).andExpect(data("directives.length()", 0));
        call(delete(p + "/day"));
        call(post(p + "/day/enable")).andExpect(NOT_FOUND);
        call(get(C + "/" + id + "/tenants/999999999/consumerGroups")).andExpect(NOT_FOUND);
    }
}
