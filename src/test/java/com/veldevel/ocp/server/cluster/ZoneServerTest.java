/*
 * Three ordered tests share the static hosts list and the cluster path c. The first creates a
 * cluster on hosts .1 and .2 in z1 and z2, adds z3, z4 and z5, stops, starts and restarts z3,
 * moves it into z4's IDC, and deletes z4 and z5. The second reuses the hosts those deletions freed
 * to add, stop, replace, reinstall and delete servers, ending with .1, .2 and .3. The third checks
 * refusals against that cluster.
 */
package com.veldevel.ocp.server.cluster;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;

/** Zones and servers of a two-zone stand-in cluster through ObZoneController and ObServerController. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZoneServerTest extends ClusterTestBase {

    /**
     * Address prefix; hosts.get(i) is the host id of H + (i + 1), so index 3 is .4.
     */
    private static final String H = "127.0.31.";
    private static List<Long> hosts;
    private static String c;

    @Test
    @Order(1)
    void zonesAddListStopStartRestartIdcDelete() throws Exception {
        hosts = hostIds(H + 1, H + 2, H + 3, H + 4, H + 5, H + 6);
        c = C + "/" + createCluster("zs" + UUID.randomUUID().toString().substring(0, 8), 31881,
                Map.of("z1", List.of(hosts.get(0)), "z2", List.of(hosts.get(1))), Map.of());
        task(post(c + "/zones"), zone("z3", 2));
        task(post(c + "/zones/batchAdd"), "[" + zone("z4", 3) + "," + zone("z5", 4) + "]");
        call(get(c + "/zones")).andExpect(data("contents[*].name", contains("z1", "z2", "z3", "z4", "z5")));
        // Stopping z3 with freezeServer leaves it INACTIVE with a STOPPED server; z3 is the third
        // entry in the list.
        task(post(c + "/zones/z3/stop").param("freezeServer", "true"), null);
        call(get(c + "/zones")).andExpect(data("contents[2].status", "INACTIVE"))
                .andExpect(data("contents[2].servers[0].status", "STOPPED"));
        task(post(c + "/zones/z3/start"), null);
        call(get(c + "/zones/z3/servers")).andExpect(data("contents[0].status", "RUNNING"));
        task(post(c + "/zones/z3/restart"), null);
        // z3 takes z4's IDC, so filtering servers by that IDC returns .3 and .4, and z3 keeps it
        // after z4 is deleted.
        String idc = JsonPath.read(body(get(c + "/zones")), "$.data.contents[3].idcName");
        call(post(c + "/modifyZoneIdc"), "{\"zoneName\":\"z3\",\"idcName\":\"" + idc + "\"}").andExpect(OK);
        call(get(c + "/servers").param("idcName", idc)).andExpect(data("contents[*].ip", contains(H + 3, H + 4)));
        task(delete(c + "/zones/z4"), null);
        task(delete(c + "/zones/z5"), null);
        call(get(c + "/zones")).andExpect(data("contents[*].name", contains("z1", "z2", "z3")))
                .andExpect(data("contents[2].idcName", idc));
    }

    @Test
    @Order(2)
    void serversAddListStopStartRestartReplaceReinstallDelete() throws Exception {
        // hosts.get(3), which is .4, is free again after z4's removal and joins z1; batchAdd puts
        // .5 in z2 and .6 in z3.
        task(post(c + "/servers"), zone("z1", 3));
        task(post(c + "/servers/batchAdd"), "{\"zones\":[" + zone("z2", 4) + "," + zone("z3", 5) + "]}");
        call(get(c + "/zones/z1/servers")).andExpect(data("contents[*].ip", contains(H + 1, H + 4)));
        String s = c + "/servers/" + serverId(H + 4);
        task(post(s + "/stop"), "{\"freezeServer\":true}");
        call(get(c + "/zones/z1/servers")).andExpect(data("contents[1].status", "STOPPED"));
        task(post(s + "/start"), null);
        task(post(s + "/restart"), "{}");
        call(get(c + "/zones/z1/servers")).andExpect(data("contents[1].status", "RUNNING"));
        // Deleting .5 and .6 frees hosts.get(4), which then replaces .4; the server now on .5 is
        // looked up again before the reinstall.
        task(post(c + "/servers/batchDelete"), "{\"serverIds\":[" + serverId(H + 5) + "," + serverId(H + 6) + "]}");
        task(post(s + "/replace"), "{\"hostId\":" + hosts.get(4) + ",\"rpmName\":\"" + RPM + "\"}");
        s = c + "/servers/" + serverId(H + 5);
        task(post(s + "/reinstall"), "{\"rpmName\":\"" + RPM + "\"}");
        call(get(c + "/zones/z1/servers")).andExpect(data("contents[*].ip", contains(H + 1, H + 5)))
                .andExpect(data("contents[1].status", "RUNNING"));
        task(delete(s), null);
        call(get(c + "/servers")).andExpect(data("contents[*].ip", containsInAnyOrder(H + 1, H + 2, H + 3)));
    }

    @Test
    @Order(3)
    void refusals() throws Exception {
        call(get(C + "/987654/zones")).andExpect(NOT_FOUND);
        call(post(c + "/zones/nope/start")).andExpect(NOT_FOUND);
        call(post(c + "/servers/987654/start")).andExpect(NOT_FOUND);
        call(post(c + "/servers"), zone("nope", 5)).andExpect(NOT_FOUND);
        // z1 already exists, and hosts.get(0) already runs z1's server, so both adds answer 400.
        call(post(c + "/zones"), zone("z1", 5)).andExpect(BAD_REQUEST);
        call(post(c + "/servers"), zone("z1", 0)).andExpect(BAD_REQUEST);
    }

    /**
     * Filters the server list by ip with a JsonPath predicate; get(0) throws if no server has that
     * ip.
     */
    private long serverId(String ip) throws Exception {
        List<Number> ids = JsonPath.read(body(get(c + "/servers")), "$.data.contents[?(@.ip=='" + ip + "')].id");
        return ids.get(0).longValue();
    }

    /**
     * Reads the static hosts list, so it works only after the first test has filled it.
     */
    private static String zone(String name, int host) {
        return "{\"zoneName\":\"" + name + "\",\"hostIds\":[" + hosts.get(host) + "],\"rpmName\":\"" + RPM + "\"}";
    }
}
