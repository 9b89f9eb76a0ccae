/*
 * Drives the parameter-template and cluster-parameter endpoints through the HTTP helpers of
 * ClusterTestBase. The templates test creates one template, then reads, updates, searches,
 * exports, re-parses and deletes it. The parameters test takes over a one-server cluster with
 * takeOver(name, 35). It changes that cluster's parameters, checking each result both through the
 * endpoints and on the cluster itself through a ClusterOperator. The random ID suffix goes into
 * both the template name and the cluster name, and it also serves as the name filter in searches.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.obsdk.operator.ClusterOperator;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Parameter templates, then the parameters of a taken-over stand-in cluster. */
class ClusterParameterTest extends ClusterTestBase {

    private static final String H = "127.0.35.1";
    /**
     * Template endpoints, nested under the cluster base path C.
     */
    private static final String T = C + "/parameterTemplates";
    /**
     * The first eight characters of a random UUID, so a name search for ID matches only the
     * template made in this run.
     */
    private static final String ID = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Every call builds a body with the same name "tpl"+ID and obVersion 4.2, with only cpu_count
     * varying. A second create with this body therefore reuses an existing name, and the test
     * expects that to be rejected.
     */
    private static String template(String value) throws Exception {
        return JSON.writeValueAsString(Map.of("name", "tpl" + ID, "obVersion", "4.2", "parameters",
                Map.of("cpu_count", value)));
    }

    @Test
    void templates() throws Exception {
        long id = id(call(post(T), template("8")), "$.data.id");
        call(get(T + "/" + id)).andExpect(data("templateMode", "DISTRIBUTED_SHARED_NOTHING"));
        call(put(T + "/" + id), template("16")).andExpect(data("parameters.cpu_count", "16"));
        call(get(T).param("name", ID).param("obVersion", "4.2.1.0"))
                .andExpect(data("contents[*].id", contains((int) id)));
        call(get(T).param("name", ID).param("obVersion", "3.1.0")).andExpect(jsonPath("$.data.contents").isEmpty());
        call(get(T + "/obVersionRelation").param("version", "4.2.1.0"))
                .andExpect(data("templates[*].id", hasItem((int) id)));
        call(post(T), template("8")).andExpect(BAD_REQUEST);

        // The exported bytes go straight back into parseFile. The parsed result must carry the
        // name and the updated cpu_count of 16, but no id. A file holding only "name: x" is
        // expected to fail.
        byte[] file = call(post(T + "/" + id + "/export")).andReturn().getResponse().getContentAsByteArray();
        call(multipart(T + "/parseFile").file(new MockMultipartFile("file", file))).andExpect(data("name", "tpl" + ID))
                .andExpect(data("parameters.cpu_count", "16")).andExpect(jsonPath("$.data.id").doesNotExist());
        call(multipart(T + "/parseFile").file(new MockMultipartFile("file", "name: x".getBytes())))
                .andExpect(BAD_REQUEST);

        call(delete(T + "/" + id)).andExpect(OK);
        call(get(T + "/" + id)).andExpect(NOT_FOUND);
    }

    @Test
    void parameters() throws Exception {
        long id = takeOver("par" + ID, 35);
        String p = C + "/" + id;
        // The OLAP template proposes 3600s for large_query_threshold. The preview sets that
        // against the cluster's current value of 5s.
        call(get(C + "/loadTypeParameterTemplate").param("obVersion", "4.2.1.0").param("loadType", "OLAP"))
                .andExpect(data("contents[0].parameters.large_query_threshold", "3600s"));
        call(get(p + "/loadTypeParameterPreview").param("loadType", "OLAP"))
                .andExpect(data("parameters[0].name", "large_query_threshold"))
                .andExpect(data("parameters[0].currentValue", "5s")).andExpect(data("parameters[0].value", "3600s"));
        call(get(C + "/parameterInfo").param("name", "syslog_file").param("version", "4.2"))
                .andExpect(data("contents[0].dataType", "INT")).andExpect(data("contents[0].parameterType", "CLUSTER"));
        call(get(p + "/parameters")).andExpect(data("contents[*].name", hasItem("cpu_count")))
                .andExpect(data("contents[0].values[0].svrIp", H));
        // taken over: no start config is known
        call(get(p + "/startupParameters")).andExpect(jsonPath("$.data.contents").isEmpty());

        // The second entry limits its change to one server, given as ip:rpcPort. The change log
        // later reports that same string as the target.
        call(put(p + "/parameters"), JSON.writeValueAsString(List.of(Map.of("name", "max_syslog_file_count",
                "value", "4"), Map.of("name", "large_query_threshold", "value", "10s", "servers",
                List.of(H + ":35882"))))).andExpect(OK);
        // Reading back from the cluster itself shows the PUT reached the observer, not only the
        // metadata.
        ClusterOperator stub = operators.createObOperator(id).cluster();
        assertEquals("4", stub.getParameter("max_syslog_file_count"));
        assertEquals("10s", stub.getParameter("large_query_threshold"));
        // With changed=true, only parameters that were set are expected. Both edited names must
        // appear, and the untouched cpu_count must not.
        call(get(p + "/parameters").param("changed", "true"))
                .andExpect(data("contents[*].name", allOf(hasItems("large_query_threshold", "max_syslog_file_count"),
                not(hasItem("cpu_count")))));
        call(get(p + "/parameterChanges").param("name", "large_query_threshold").param("operator", "admin"))
                .andExpect(data("contents[*].oldValue", contains("5s")))
                .andExpect(data("contents[0].target", H + ":35882"));
        call(get(p + "/parameterChanges").param("operator", "nobody")).andExpect(jsonPath("$.data.contents").isEmpty());

        // Each batch pairs a valid 20s threshold with an invalid file count. The whole batch is
        // expected to fail, and the checks after the loop confirm that 20s was neither applied nor
        // logged.
        for (String wrong : List.of("-1", "many", "4M")) {
            call(put(p + "/parameters"), JSON.writeValueAsString(List.of(Map.of("name", "large_query_threshold",
                    "value", "20s"), Map.of("name", "max_syslog_file_count", "value", wrong)))).andExpect(BAD_REQUEST);
        }
        call(put(p + "/parameters"), "[{\"name\": \"large_query_threshold\", \"value\": \"500us\"}]")
                .andExpect(BAD_REQUEST);
        // The threshold still holds 10s from the accepted PUT, so none of the rejected requests
        // changed it.
        assertEquals("10s", stub.getParameter("large_query_threshold"));
        call(get(p + "/parameterChanges")).andExpect(data("contents[*].newValue", not(hasItem("20s"))));
    }
}
