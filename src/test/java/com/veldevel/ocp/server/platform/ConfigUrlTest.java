/*
 * Drives the /services endpoint, where the Action parameter picks the operation, through register,
 * publish, read and delete steps for a cluster whose rows are written straight into ob_cluster,
 * ob_zone and ob_server. Each instance uses a cluster name built from the nanosecond clock, and an
 * after-each hook deletes the rows joined under that name. The second test checks the statuses
 * returned for an unknown cluster, missing parameters and a body that is not JSON.
 */
package com.veldevel.ocp.server.platform;

import com.veldevel.ocp.server.OcpTestBase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/** The config server's /services actions, called as servers and proxies call them. */
class ConfigUrlTest extends OcpTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * The nanosecond suffix keeps names apart between runs and tests, so the name filter in the
     * cleanup finds this instance's rows.
     */
    private final String name = "cfg" + System.nanoTime();

    /**
     * status is the exact HTTP status expected. params are read as name/value pairs, so an odd
     * count throws ArrayIndexOutOfBoundsException at the last name. String.valueOf turns a null
     * body into the text null, and single quotes become double quotes so JSON can be written in
     * Java strings without escapes.
     */
    private ResultActions call(int status, String method, String action, String body, String... params)
            throws Exception {
        MockHttpServletRequestBuilder request = request(HttpMethod.valueOf(method), "/services").param("Action", action)
                .contentType("application/json").content(String.valueOf(body).replace('\'', '"'));
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andExpect(status().is(status));
    }

    @AfterEach
    void removeManagedCluster() {
        // Inner joins mean a cluster row is removed only together with a zone and a server row;
        // the second test inserts nothing, so nothing matches there.
        jdbc.update("DELETE c, z, s FROM ob_cluster c JOIN ob_zone z ON z.ob_cluster_id = c.id "
                + "JOIN ob_server s ON s.ob_cluster_id = c.id WHERE c.name = ?", name);
    }

    @Test
    void serversAndProxiesUseTheConfigServer() throws Exception {
        // 38001 is the cluster id later sent as ObClusterId; the zone and server rows take the
        // cluster's generated id through the SELECT on its name.
        jdbc.update("INSERT INTO ob_cluster (name, ob_cluster_id, status) VALUES (?, 38001, 'STOPPED')", name);
        String select = " FROM ob_cluster WHERE name = ?";
        jdbc.update("INSERT INTO ob_zone (ob_cluster_id, name, idc_name) SELECT id, 'z1', 'idc1'" + select, name);
        jdbc.update("INSERT INTO ob_server (ob_cluster_id, zone_name, ip, port) SELECT id, 'z1', '127.0.38.1', "
                + "38882" + select, name);
        String[] named = {"ObCluster", name, "ObClusterId", "38001"};
        call(200, "POST", "ObRootServiceRegister", null, named);
        call(200, "POST", "ObRootServiceInfo", "{'RsList':[{'address':'127.0.38.1:38882','role':'LEADER',"
                + "'sql_port':38881},{'address':'127.0.38.2:38882','role':'FOLLOWER'}]}", named);
        // contains matches the whole list in order, so both roles must come back while exactly one
        // idc, idc1, appears: the follower must carry no idc field.
        call(200, "GET", "ObRootServiceInfo", null, "ObRegion", name, "GetRegionIDCInfo", "true", "version", "2")
                .andExpect(jsonPath("$.Data[0].RsList[*].role", contains("LEADER", "FOLLOWER")))
                .andExpect(jsonPath("$.Data[0].RsList[*].idc", contains("idc1")));
        call(200, "GET", "ObIDCRegionInfo", null, named).andExpect(jsonPath("$.Data.IDCList[*].idc", contains("idc1")));
        String url = "http://localhost/services?Action=ObRootServiceInfo&ObRegion=";
        String tenant = "{'obproxyClusterName':'" + name + "','clusterName':'" + name + "','tenantName':'t1',"
                + "'serviceNames':[%s]}";
        String[] proxy = {"ObproxyClusterName", name};
        // A second cluster, the name plus x, is registered with id 1 and stays until
        // DeleteObRootServiceInfoByClusterName removes it at the end and reports one deleted row.
        call(200, "POST", "ObRootServiceRegister", null, "ObCluster", name + "x", "ObClusterId", "1");
        call(200, "POST", "RegisterObTenantInfo", tenant.formatted("'s1','s2'"));
        // The same tenant registered again, this time with service name s3, must be refused with
        // 400.
        call(400, "POST", "RegisterObTenantInfo", tenant.formatted("'s3'"));
        // $.. searches at any depth; the root service URL must end in this cluster's name as
        // ObRegion.
        call(200, "POST", "GetObProxyConfig", null, proxy)
                .andExpect(jsonPath("$..ObRootServiceInfoUrl", contains(url + name)));
        call(200, "GET", "GetObProxyConfig", null, "VersionOnly", "true")
                .andExpect(jsonPath("$.Data.ObRootServiceInfoUrlList").doesNotExist());
        // The template keeps ${ObRegion} as a literal placeholder; User_ID and UID do not appear
        // in it.
        call(200, "GET", "GetObRootServiceInfoUrlTemplate", null, "User_ID", "u1", "UID", "1")
                .andExpect(jsonPath("$.Data.ObRootServiceInfoUrlTemplate").value(url + "${ObRegion}"));
        // PATCH replaces the service names, so s2 is gone and the next read returns exactly s1
        // then s4.
        call(200, "PATCH", "ModifyTenantInfo", tenant.formatted("'s1','s4'"));
        call(200, "GET", "GetAllServiceNames", null, proxy)
                .andExpect(jsonPath("$.Data.serviceNames", contains("s1", "s4")));
        call(200, "GET", "GetObTenantInfoByServiceNames", null, "ObproxyClusterName", name, "ServiceNames", "s4")
                .andExpect(jsonPath("$..tenantName", contains("t1")));
        // An empty serviceNames list still deletes the tenant; the repeat finds nothing and gets
        // 404.
        call(200, "DELETE", "DeleteTenantInfo", tenant.formatted(""));
        call(404, "DELETE", "DeleteTenantInfo", tenant.formatted(""));
        // Deleting root service info empties RsList but keeps the cluster registered, so the read
        // still answers 200; only after unregistering does it answer 404.
        call(200, "DELETE", "ObRootServiceInfo", null, named);
        call(200, "GET", "ObRootServiceInfo", null, named).andExpect(jsonPath("$.Data.RsList.length()").value(0));
        call(200, "DELETE", "ObRootServiceUnregister", null, named);
        call(404, "GET", "ObRootServiceInfo", null, named);
        call(200, "POST", "DeleteObRootServiceInfoByClusterName", null, "ClusterName", name + "x")
                .andExpect(jsonPath("$.Data.deletedCount").value(1));
    }

    @Test
    void refusesUnknownClustersAndMissingParameters() throws Exception {
        call(404, "GET", "ObRootServiceInfo", null, "ObCluster", name)
                .andExpect(error("OB_CLUSTER_NOT_FOUND"));
        // With no ObCluster parameter the answer is 400, unlike the 404 for an unknown name.
        call(400, "GET", "ObRootServiceInfo", null);
        call(400, "POST", "ObRootServiceInfo", "{'ObClusterId':1}", "ObCluster", name);
        // The body is the bare word RsList, which is not JSON.
        call(400, "POST", "ObRootServiceInfo", "RsList", "ObCluster", name, "ObClusterId", "1");
        call(400, "GET", "GetObTenantInfoByServiceNames", null);
        // SendMonitorMsg must answer these parameters with a 302 redirect.
        call(302, "POST", "SendMonitorMsg", null, "type", "mail", "to_user", "u", "content", "c");
    }
}
