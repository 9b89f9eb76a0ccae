/*
 * Drives the compute REST API through MockMvc calls from ComputeTestBase against HostStub hosts.
 * The tests cover catalog CRUD, batch host creation and deletion, host import and probing, system
 * checks and repair, and retry of a failed task. The @BeforeEach names six hosts, but startHosts
 * does nothing after its first call, so they start once per class; each test then uses its own
 * address. Long operations return task ids that waitTask follows to a final status. The tests then
 * assert both the API answers and the files the hosts write under their folders.
 */
package com.veldevel.ocp.server.compute;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

/** The compute API's jobs against stand-in hosts on 127.0.3.1-127.0.3.9. */
class ComputeControllerTest extends ComputeTestBase {

    /**
     * Base path of the host endpoints; subpaths and ids are appended with a leading slash.
     */
    private static final String H = "/api/v2/compute/hosts";

    @BeforeEach
    void start() throws Exception {
        startHosts("127.0.3.1", "127.0.3.2", "127.0.3.3", "127.0.3.4", "127.0.3.5", "127.0.3.6");
    }

    @Test
    void regionsIdcsHostTypesAndVpcs() throws Exception {
        // One random suffix keeps every created name unique across runs, since a repeated name is
        // rejected as a conflict.
        String name = UUID.randomUUID().toString();
        for (String kind : List.of("regions", "hostTypes", "vpcs", "idcs")) {
            String url = "/api/v2/compute/" + kind;
            // An IDC needs a region, so for "idcs" a fresh region is created and its id is added
            // to both the create and the update body; for the other kinds extra is empty.
            String extra = kind.equals("idcs") ? ",\"regionId\":" + create("/api/v2/compute/regions",
                    "{\"name\":\"ir-" + name + "\"}") : "";
            long id = create(url, "{\"name\":\"" + kind + name + "\"" + extra + "}");
            // JsonPath reads small ids as Integer, so the long id is cast to int for hasItem to
            // match.
            call(get(url)).andExpect(data("contents[*].id", hasItem((int) id)));
            call(put(url + "/" + id), "{\"name\":\"new" + kind + name + "\",\"description\":\"d\"" + extra + "}")
                    .andExpect(data("name", "new" + kind + name));
            call(get(url + "/" + id)).andExpect(data("description", "d"));
            call(delete(url + "/" + id)).andExpect(OK);
            // After the delete, the same id must answer 404.
            call(get(url + "/" + id)).andExpect(NOT_FOUND);
        }
        long vpc = create("/api/v2/compute/vpcs", "{\"name\":\"vpc-" + name + "\"}");
        call(get("/api/v2/compute/vpcs/getByUk").param("name", "vpc-" + name)).andExpect(data("id", vpc));
        // The loop already deleted "vpcs" plus the suffix, so the keyword search matches only the
        // "vpc-" name created just above.
        call(get("/api/v2/compute/vpcs").param("keyword", name)).andExpect(data("contents", hasSize(1)));
    }

    @Test
    void batchCreateListUpdateTagStopStartAndDelete() throws Exception {
        long[] idcAndType = idcAndType();
        String vpcName = "vpc-" + UUID.randomUUID();
        long vpc = create("/api/v2/compute/vpcs", "{\"name\":\"" + vpcName + "\"}");
        // batchCreateBody ends in its only closing brace, so replace("}", ...) appends vpcId as
        // one more field; batchCreate answers with one task per address, two here.
        String body = batchCreateBody(idcAndType, credential(), "127.0.3.1", "127.0.3.2");
        String json = text(call(post(H + "/batchCreate"), body.replace("}", ",\"vpcId\":" + vpc + "}"))
                .andExpect(data("contents", hasSize(2))));
        // Both install tasks must end SUCCESSFUL before the hosts are queried.
        for (Number task : JsonPath.<List<Number>>read(json, "$.data.contents[*].id")) {
            waitTask(task.longValue(), "SUCCESSFUL");
        }
        // The agent install writes agent/VERSION into the host's folder under the test root, and
        // its content must begin with the expected agent version.
        assertTrue(Files.readString(hosts.folder("127.0.3.1").resolve("agent/VERSION")).startsWith("4.3.0"));
        // A host is found by its VPC name, address and SSH port together.
        long id = id(call(get(H + "/getByUk").param("vpcName", vpcName).param("ipAddress", "127.0.3.1")
                .param("sshPort", String.valueOf(SSH_PORT))), "$.data.id");
        // Both new hosts sit in this fresh IDC, so filtering by it and by ONLINE must give exactly
        // two.
        call(get(H).param("idcId", String.valueOf(idcAndType[0])).param("status", "ONLINE"))
                .andExpect(data("contents", hasSize(2)))
                .andExpect(jsonPath("$.data.contents[0].operatingSystem").isNotEmpty());
        call(get(H + "/" + id)).andExpect(data("agentVersion", "4.3.0")).andExpect(data("vpcName", vpcName));
        call(get(H + "/findHostByParams").param("clusterName", "none")).andExpect(data("contents", hasSize(0)));
        // The filter picks the stats entry for this test's IDC, and its hostCount must equal the
        // two hosts created here.
        call(get("/api/v2/compute/stats/hostByIdc"))
                .andExpect(jsonPath("$.data.contents[?(@.idcId == " + idcAndType[0] + ")].hostCount", hasItem(2)));
        call(put(H + "/" + id), "{\"alias\":\"db1\",\"idcId\":" + idcAndType[0] + ",\"typeId\":" + idcAndType[1]
                + "}").andExpect(data("alias", "db1"));
        long tag = create("/api/v2/tags", "{\"key\":\"k-" + UUID.randomUUID() + "\",\"value\":\"v\"}");
        // Tagging takes a list of tag references and answers with the host and its tags.
        call(post(H + "/" + id + "/tagResource"), "[{\"tagId\":" + tag + "}]").andExpect(data("tags[0].id", tag));
        call(get(H).param("tagId", String.valueOf(tag))).andExpect(data("contents", hasSize(1)));
        // Stopping leaves an agent/STOPPED marker in the host folder; start sets the status back
        // to ONLINE.
        call(post(H + "/" + id + "/stop")).andExpect(data("status", "STOPPED"));
        assertTrue(Files.exists(hosts.folder("127.0.3.1").resolve("agent/STOPPED")));
        call(post(H + "/" + id + "/start")).andExpect(data("status", "ONLINE"));

        // A single delete answers OK before the removal finishes, which is why its 404 is awaited
        // by polling below, while batchDelete returns a task that waitTask follows.
        call(delete(H + "/" + id)).andExpect(OK);
        long other = id(call(get(H).param("keyword", "127.0.3.2")), "$.data.contents[0].id");
        waitTask(id(call(post(H + "/batchDelete"), "{\"hostIds\":[" + other + "]}"), "$.data.contents[0].id"),
                "SUCCESSFUL");
        call(get(H + "/" + other)).andExpect(NOT_FOUND);
        // Polls at most 100 times with 100 ms pauses, about 10 seconds, until the deleted host
        // answers 404; the assertion after the loop fails if it never does.
        for (int i = 0; i < 100 && call(get(H + "/" + id)).andReturn().getResponse().getStatus() != 404; i++) {
            Thread.sleep(100);
        }
        call(get(H + "/" + id)).andExpect(NOT_FOUND);
        // Removing the host also removes its agent folder.
        assertTrue(Files.notExists(hosts.folder("127.0.3.1").resolve("agent")));
    }

    @Test
    void importHostAndProbeIt() throws Exception {
        long[] idcAndType = idcAndType();
        // Import returns the host id directly rather than a task, and the host reports the same
        // CPU count that this JVM sees.
        long id = create(H + "/import", importBody("127.0.3.3", idcAndType, credential()));
        call(get(H + "/" + id)).andExpect(data("status", "AVAILABLE"))
                .andExpect(data("cpuCount", Runtime.getRuntime().availableProcessors()));
        // Only /data/1 exists, so the check finds it writable, finds /data/2 missing, and reports
        // allPassed false.
        Files.createDirectories(hosts.folder("127.0.3.3").resolve("data/1"));
        call(post(H + "/batchCheckHostDirectoryPermissions"), "{\"hostIds\":[" + id
                + "],\"directories\":[\"/data/1\",\"/data/2\"]}").andExpect(data("results[0].writable", true))
                .andExpect(data("results[1].exists", false)).andExpect(data("allPassed", false));
        call(post(H + "/batchCheckHostUserExists"), "{\"hostIds\":[" + id + "],\"username\":\"root\"}")
                .andExpect(data("allExist", true));
        try (ServerSocket held = new ServerSocket()) {
            held.bind(new InetSocketAddress(InetAddress.getByName("127.0.3.3"), 23500));
            call(post(H + "/batchCheckPortOccupied"), "{\"hostIds\":[" + id + "],\"ports\":[23500,23501]}")
                    .andExpect(data("contents[0].occupiedPorts", hasSize(1)))
                    .andExpect(data("contents[0].occupiedPorts[0]", 23500));
        }
        // tryConnect reports the SSH and agent channels separately; the SSH message names the OS
        // user running the tests.
        call(post(H + "/" + id + "/tryConnect")).andExpect(data("sshConnected", true))
                .andExpect(data("agentConnected", true))
                .andExpect(data("sshMessage", "connected as " + System.getProperty("user.name")));
        // Remote host info must report the kernel version this JVM sees.
        call(get(H + "/" + id + "/remoteHostInfo")).andExpect(data("kernel", System.getProperty("os.version")));
        call(post(H + "/preCreateCheck"), "{\"innerIpAddressList\":[\"127.0.3.9\"]}")
                .andExpect(data("contents", hasSize(0)));

        Files.writeString(hosts.folder("127.0.3.3").resolve("log/app.log"), "start\nERROR disk\nok\nERROR net\n");
        call(post(H + "/" + id + "/logs/query"), "{\"fileName\":\"app.log\",\"keyword\":\"ERROR\",\"lines\":1}")
                .andExpect(data("logs['app.log']", hasSize(1))).andExpect(data("logs['app.log'][0]", "ERROR net"));
        // downloadAll answers with a zip attachment, read here as raw bytes and then entry by
        // entry.
        byte[] zip = call(post(H + "/logs/downloadAll"), "{\"hostIds\":[" + id + "]}").andExpect(OK)
                .andExpect(header().string("Content-Disposition", containsString(".zip")))
                .andReturn().getResponse().getContentAsByteArray();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Entries are named address/file: app.log was written above and agent.log comes from the
        // agent; the entry list is the failure message.
        assertTrue(entries.contains("127.0.3.3/app.log") && entries.contains("127.0.3.3/agent.log"), "" + entries);
    }

    @Test
    void checkAndRepairTheOsAndReinstallTheAgent() throws Exception {
        long id = addHost("127.0.3.4");
        task(post(H + "/" + id + "/checkSystemInfo"), "{\"productTypes\":[\"OB_SERVER\"]}");
        call(get(H + "/" + id + "/checkSystemInfoReport")).andExpect(data("passed", false))
                .andExpect(data("status", "FAILED"))
                .andExpect(data("items[?(@.name == '/data/1')].passed", hasItem(false)));
        // Repair creates /data/1, which shows both in the repair report and in the host folder.
        task(post(H + "/" + id + "/repairSystemInfo"));
        call(get(H + "/" + id + "/repairSystemInfoReport"))
                .andExpect(data("items[?(@.name == '/data/1')].repaired", hasItem(true)));
        assertTrue(Files.isDirectory(hosts.folder("127.0.3.4").resolve("data/1")));
        // Check and repair for OB_PROXY then passes, and the report's first product type is the
        // new one.
        task(post(H + "/" + id + "/checkAndRepairSystemInfo"), "{\"productTypes\":[\"OB_PROXY\"]}");
        call(get(H + "/" + id + "/checkSystemInfoReport")).andExpect(data("passed", true))
                .andExpect(data("productTypes[0]", "OB_PROXY"));
        // Ignoring the check is recorded on the host as IGNORED.
        call(post(H + "/" + id + "/ignoreSystemInfoCheck")).andExpect(OK);
        call(get(H + "/" + id)).andExpect(data("systemCheckStatus", "IGNORED"));
        // An empty productTypes list is rejected at once with 400 instead of starting a task.
        call(post(H + "/" + id + "/checkSystemInfo"), "{\"productTypes\":[]}").andExpect(BAD_REQUEST)
                .andExpect(jsonPath("$.error.message", containsString("productTypes is invalid")));

        // With agent/VERSION removed, the auto reinstall task must write it again.
        Files.delete(hosts.folder("127.0.3.4").resolve("agent/VERSION"));
        task(post(H + "/" + id + "/autoReinstallAgent"));
        assertTrue(Files.exists(hosts.folder("127.0.3.4").resolve("agent/VERSION")));
    }

    @Test
    void failedSubtaskOfAStoppedHostIsRetriedWhenItIsBack() throws Exception {
        // The host is stopped before creation, so the task ends FAILED with a subtask error naming
        // HOST_SSH. After a restart, retrying the same task id must succeed and leave the host
        // ONLINE.
        hosts.stop("127.0.3.5");
        long task = id(call(post(H + "/batchCreate"), batchCreateBody(idcAndType(), credential(), "127.0.3.5")),
                "$.data.contents[0].id");
        String json = waitTask(task, "FAILED");
        assertTrue(JsonPath.<String>read(json, "$.data.subtasks[0].errorMessage").contains("HOST_SSH"), json);
        hosts.restart("127.0.3.5");
        call(post("/api/v2/tasks/instances/" + task + "/retry")).andExpect(OK);
        waitTask(task, "SUCCESSFUL");
        call(get(H).param("keyword", "127.0.3.5")).andExpect(data("contents[0].status", "ONLINE"));
    }
}
