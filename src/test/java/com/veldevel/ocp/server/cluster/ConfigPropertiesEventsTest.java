/*
 * Checks a cluster's agent config parameters, the per-type collection switch, agent resource
 * limits and the event log. All of this runs on one two-host cluster that is taken over on first
 * use and shared through the static cluster field. configProperties changes the OB status pipeline
 * property, confirms it on the H2 agent, resets it and reads its history. It then flips the OB
 * switch and proves, through a real metric collection, that OB samples stop while host samples
 * continue. agentResources sets limits for one process, and events adds a zone and queries it
 * back.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.monitordb.repo.monitor.MetricSampleRepository;
import com.veldevel.ocp.monitor.collect.MetricCollector;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Agent config properties, collection switches, agent limits and system events of a stand-in cluster. */
class ConfigPropertiesEventsTest extends ClusterTestBase {

    /**
     * Loopback addresses of the two servers, one per zone.
     */
    private static final String H1 = "127.0.36.1";
    private static final String H2 = "127.0.36.2";
    /**
     * An agent property used as the sample OB-type parameter; its value reads enabled before any
     * change.
     */
    private static final String OB = "monagent.pipeline.ob.status";
    /**
     * Null until cluster() first runs; static so every test in the class uses the same cluster.
     */
    private static Long cluster;

    @Autowired
    private HostAgentClient agentClient;
    @Autowired
    private MetricCollector collector;
    @Autowired
    private MetricSampleRepository sampleRepository;

    @Test
    void configProperties() throws Exception {
        String p = C + "/" + cluster() + "/configParameters";
        call(get(p)).andExpect(data("OB.parameters[0].currentValue", "enabled"));
        task(post(p), "[{\"name\":\"" + OB + "\",\"value\":\"disabled\"}]");
        // Read from the agent on H2, not the take-over host H1, so it shows the change reached the
        // second host as well.
        assertEquals("disabled", agentClient.get(H2, "agent/config").path(OB).asText());
        // With changed=true only modified parameters come back: the OB property is listed and the
        // HOST group is empty.
        call(get(p).param("changed", "true")).andExpect(data("OB.parameters[0].name", OB))
                .andExpect(jsonPath("$.data.HOST.parameters").isEmpty());
        // Resets the changed parameters, which adds enabled entries to the history read next.
        task(delete(p), null);
        call(get(C + "/" + cluster + "/configParametersChanges").param("name", OB).param("parameterTypes", "OB"))
                .andExpect(data("contents[*].newValue", contains("enabled", "enabled", "disabled", "disabled")));

        task(post(p + "/switch").param("parameterType", "OB").param("enable", "false"), null);
        call(get(p + "/switch").param("parameterType", "OB")).andExpect(jsonPath("$.data").value("DISABLED"));
        // collected() reports [host_load1, ob_server_sessions] for H1. With OB collection off,
        // only the host metric gets new samples.
        assertEquals(List.of(true, false), collected());
        task(post(p + "/switch").param("parameterType", "OB").param("enable", "true"), null);
        // Turning the switch back on restores OB samples.
        assertEquals(List.of(true, true), collected());

        // Unknown property names and unknown clusters are refused.
        call(post(p), "[{\"name\":\"no.such.property\",\"value\":\"1\"}]").andExpect(BAD_REQUEST);
        call(get(C + "/99999999/configParameters")).andExpect(NOT_FOUND);
    }

    @Test
    void agentResources() throws Exception {
        // Before any change, the first row is ocp_monagent with no CPU limit.
        String r = C + "/" + cluster() + "/agentReourceConfig";
        call(get(r)).andExpect(jsonPath("$.data[0].process").value("ocp_monagent"))
                .andExpect(jsonPath("$.data[0].cpuSpec").isEmpty());
        task(post(r).param("process", "ocp_monagent").param("cpuSpec", "0.5").param("memSpec", "1"), null);
        // Four rows, and only the ocp_monagent ones take 0.5: positions 0 and 2 are set, while the
        // rows after each stay unset.
        call(get(r)).andExpect(jsonPath("$.data[*].cpuSpec").value(contains(0.5, null, 0.5, null)));

        // An unknown process and a negative CPU value are each a 400.
        call(post(r).param("process", "nothing").param("cpuSpec", "1").param("memSpec", "1")).andExpect(BAD_REQUEST);
        call(post(r).param("process", "ocp_monagent").param("cpuSpec", "-1").param("memSpec", "1"))
                .andExpect(BAD_REQUEST);
    }

    @Test
    void events() throws Exception {
        // Adds zone z9 directly on the cluster, so the event log holds a known add_zone entry to
        // filter for.
        operators.createObOperator(cluster()).cluster().addZone("z9", "idc9", "region9");
        String e = C + "/" + cluster + "/events";
        call(get(e).param("module", "zone").param("event", "add_zone"))
                .andExpect(data("contents[*].value1", contains("z9")));
        // A start time one day ahead excludes every event, so the page is empty.
        call(get(e).param("module", "zone").param("startTime", OffsetDateTime.now().plusDays(1).toString()))
                .andExpect(jsonPath("$.data.contents").isEmpty());
        call(get(C + "/" + cluster + "/eventMeta")).andExpect(data("moduleEvents.zone", contains("add_zone")));
        call(get(C + "/99999999/events")).andExpect(NOT_FOUND);
    }

    /**
     * Runs one collection, then for host_load1 and ob_server_sessions in that order reports
     * whether any sample of H1's host id was stored after before. before is taken ahead of collect
     * so samples from earlier runs are ignored.
     */
    private List<Boolean> collected() throws Exception {
        long host = hostIds(H1).get(0);
        OffsetDateTime before = OffsetDateTime.now();
        collector.collect();
        return List.of("host_load1", "ob_server_sessions").stream().map(s -> sampleRepository
                .findBySeriesInAndCollectTimeAfterOrderByCollectTimeDesc(List.of(s), before).stream()
                .anyMatch(sample -> sample.getHostId().equals(host))).toList();
    }

    /**
     * Builds the shared cluster once. The random 8-character suffix keeps reruns apart, and unlike
     * the compaction tests no tenant is created.
     */
    private long cluster() throws Exception {
        if (cluster == null) {
            hostIds(H1, H2);
            String name = "cfg" + UUID.randomUUID().toString().substring(0, 8);
            startStub(name, 36001, H1 + ":36881:36882:z1", H2 + ":36881:36882:z2");
            cluster = takeOver("takeOver", name, H1, 36881);
        }
        return cluster;
    }
}
