/*
 * Walks the backup agent service through its life cycle with tests that share static state and run
 * in method-name order. a1 installs the agent on two of three hosts and records the service id.
 * Later tests add the third host, upgrade, reconfigure, stop and start it, then uninstall it, and
 * a9 deletes the service. The done helper posts to the service path, waits for every task in the
 * response to succeed, and then reads a JSON path from the service. a8 separately takes over a
 * cluster and round-trips a database through logical backup and restore on file storage.
 */
package com.veldevel.ocp.server.backup;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.backup.internal.facadeimpl.logical.agent.BackupAgentManager;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** G1 of ObBackupController in order, on stand-in hosts. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class BackupAgentTest extends ClusterTestBase {

    private static final String B = "/api/v2/backup/";
    private static final String R1 = "ob-backup-agent-1.0.0-1.el8.x86_64.rpm";
    /**
     * Same package name with a newer version, used as the upgrade target in a4.
     */
    private static final String R2 = R1.replace("1.0.0", "1.1.0");
    /**
     * The third host's status inside the service, the host added in a3 and stopped, started and
     * uninstalled later.
     */
    private static final String H2 = "hostList[2].status";
    /**
     * h, id and s are filled in by a1 only, so later tests depend on it having run first.
     */
    private static List<Long> h;
    /**
     * Starts as the services collection; a1 appends the new service id so later tests address that
     * one service.
     */
    private static String s = B + "services";
    private static int id;

    @Autowired
    private BackupAgentManager manager;

    private Object at(String url, String path) throws Exception {
        return JsonPath.read(body(get(url)), path);
    }

    private Object done(String url, String body, String path) throws Exception {
        // Collects the id of every JSON object, at any depth, that has a status field, and waits
        // on each as a task.
        for (int task : JsonPath.<List<Integer>>read(text(call(post(s + url), body)), "$..[?(@.status)].id")) {
            waitTask(task, "SUCCESSFUL");
        }
        // Reads from s. Before a1 appends the id, s is the collection, which is why a1's path
        // indexes contents[0].
        return at(s, "$.data." + path);
    }

    @Test
    void a1Install() throws Exception {
        h = hostIds("127.0.45.1", "127.0.45.2", "127.0.45.3");
        uploadPackage(R1);
        uploadPackage(R2);
        assertEquals(List.of(R1, R2), at(B + "agentVersions", "$.data.contents"));
        assertEquals("INFO", at(B + "config/agent/templates/default", "$.data.config.logLevel"));
        // Only the first two hosts are included, leaving the third free for a3 to add.
        String body = "{\"hostIdList\":" + h.subList(0, 2) + ",\"rpmVersion\":\"" + R1 + "\",\"port\":45100}";
        id = (int) done("", body, "contents[0].id");
        s += "/" + id;
        // Filtering machines to the test's address range must leave only the third host id, since
        // the other two now carry the agent.
        assertEquals(List.of(h.get(2).intValue()), at(B + "machines", "$..[?(@.ip =~ /127.0.45.*/)].hostId"));
        // Repeating the same install request on those hosts is rejected.
        call(post(B + "services"), body).andExpect(BAD_REQUEST);
    }

    @Test
    void a2ListGet() throws Exception {
        assertEquals(List.of("1.0.0", "1.0.0"), at(B + "services?agentServiceStatus=RUNNING", "$..[?(@.id == " + id
                + ")].hostList[*].version"));
    }

    @Test
    void a3AddMachine() throws Exception {
        assertEquals("RUNNING", done("/machines", "[" + h.get(2) + "]", H2));
    }

    @Test
    void a4Upgrade() throws Exception {
        // With 1.0.0 installed, only the newer package is offered for this service.
        assertEquals(List.of(R2), at(B + "agentVersions?serviceId=" + id, "$.data.contents"));
        assertEquals(List.of("1.1.0", "1.1.0", "1.1.0"), done("/upgrade?rpmVersion=" + R2, null,
                "hostList[*].version"));
    }

    @Test
    void a5Config() throws Exception {
        assertEquals("DEBUG", done("/configuration", "{\"config\":{\"logLevel\":\"DEBUG\"}}", "config.logLevel"));
    }

    @Test
    void a6StartStopRestart() throws Exception {
        String m = "/machines/" + h.get(2) + "/";
        assertEquals("STOPPED", done(m + "stop", null, H2));
        assertEquals("RUNNING", done(m + "start", null, H2));
        assertEquals("RUNNING", done(m + "restart", null, H2));
    }

    @Test
    void a7Uninstall() throws Exception {
        // After the third host is uninstalled, two hosts remain in the service.
        assertEquals(2, done("/machines/" + h.get(2) + "/uninstall", null, "hostList.length()"));
    }

    @Test
    void a8LogicalBackupRestore() throws Exception {
        startStub("a19bk", 45001, "127.0.45.1:45881:45882:z1");
        long cluster = takeOver("takeOver", "a19bk", "127.0.45.1", 45881);
        var sys = operators.createObOperator(cluster);
        sys.execute("CREATE DATABASE shop");
        sys.execute("CREATE TABLE shop.item (id INT PRIMARY KEY, name VARCHAR(9))");
        // The doubled quote stores a value containing an apostrophe, which the final query checks
        // survives backup and restore.
        sys.execute("INSERT INTO shop.item VALUES (1, 'pen'), (2, 'it''s')");
        var nfs = JSON.readValue("{\"storageType\":\"FILE\",\"path\":\"" + root + "\"}", ObBackupStorageBaseInfo.class);
        long tenant = tenants.findByObClusterId(cluster).get(0).getId();
        manager.startLogicalBackup(new ObBackupObject(cluster, tenant), nfs);
        // The database is dropped before the restore, so the final query proves the rows came back
        // from the backup.
        sys.execute("DROP DATABASE shop");
        manager.startLogicalRestore(nfs, "sys", tenant);
        assertEquals(List.of("1pen", "2it's"), sys.query("SELECT CONCAT(id, name) FROM shop.item", String.class));
    }

    @Test
    void a9Delete() throws Exception {
        call(delete(s)).andExpect(OK);
        call(get(s)).andExpect(NOT_FOUND);
    }
}
