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
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Parameter templates, then the parameters of a taken-over stand-in cluster. */
class ClusterParameterTest extends ClusterTestBase {

    private static final String H = "127.0.35.1";
    private static final String T = C + "/parameterTemplates";
    private static final String ID = UUID.randomUUID().toString().substring(0, 8);

    private static String template(String value) throws Exception {
        return JSON.writeValueAsString(Map.of("name", "tpl" + ID, "obVersion", "4.2", "parameters",
                Map.of("cpu_count", value)));
    }

    @Test
    void templates() throws Exception {
        long id = id(call(post(T), template("8")), "$.data.id");
        call(get(T + "/" + id), null).andExpect(jsonPath("$.data.templateMode").value("DISTRIBUTED_SHARED_NOTHING"));
        call(put(T + "/" + id), template("16")).andExpect(jsonPath("$.data.parameters.cpu_count").value("16"));
        call(get(T).param("name", ID).param("obVersion", "4.2.1.0"), null)
                .andExpect(jsonPath("$.data.contents[*].id").value(contains((int) id)));
        call(get(T).param("name", ID).param("obVersion", "3.1.0"), null)
                .andExpect(jsonPath("$.data.contents").isEmpty());
        call(get(T + "/obVersionRelation").param("version", "4.2.1.0"), null)
                .andExpect(jsonPath("$.data.templates[*].id").value(hasItem((int) id)));
        call(post(T), template("8")).andExpect(status().isBadRequest());

        byte[] file = call(post(T + "/" + id + "/export"), null).andReturn().getResponse().getContentAsByteArray();
        call(multipart(T + "/parseFile").file(new MockMultipartFile("file", file)), null)
                .andExpect(jsonPath("$.data.name").value("tpl" + ID))
                .andExpect(jsonPath("$.data.parameters.cpu_count").value("16"))
                .andExpect(jsonPath("$.data.id").doesNotExist());
        call(multipart(T + "/parseFile").file(new MockMultipartFile("file", "name: x".getBytes())), null)
                .andExpect(status().isBadRequest());

        call(delete(T + "/" + id), null).andExpect(status().isOk());
        call(get(T + "/" + id), null).andExpect(status().isNotFound());
    }

    @Test
    void parameters() throws Exception {
        hostIds(H);
        startStub("par" + ID, 35001, H + ":35881:35882:z1");
        long id = takeOver("takeOver", "par" + ID, H, 35881);
        String p = C + "/" + id;
        call(get(C + "/loadTypeParameterTemplate").param("obVersion", "4.2.1.0").param("loadType", "OLAP"), null)
                .andExpect(jsonPath("$.data.contents[0].parameters.large_query_threshold").value("3600s"));
        call(get(p + "/loadTypeParameterPreview").param("loadType", "OLAP"), null)
                .andExpect(jsonPath("$.data.parameters[0].name").value("large_query_threshold"))
                .andExpect(jsonPath("$.data.parameters[0].currentValue").value("5s"))
                .andExpect(jsonPath("$.data.parameters[0].value").value("3600s"));
        call(get(C + "/parameterInfo").param("name", "syslog_file").param("version", "4.2"), null)
                .andExpect(jsonPath("$.data.contents[0].dataType").value("INT"))
                .andExpect(jsonPath("$.data.contents[0].parameterType").value("CLUSTER"));
        call(get(p + "/parameters"), null).andExpect(jsonPath("$.data.contents[*].name").value(hasItem("cpu_count")))
                .andExpect(jsonPath("$.data.contents[0].values[0].svrIp").value(H));
        // taken over: no start config is known
        call(get(p + "/startupParameters"), null).andExpect(jsonPath("$.data.contents").isEmpty());

        call(put(p + "/parameters"), JSON.writeValueAsString(List.of(Map.of("name", "max_syslog_file_count",
                "value", "4"), Map.of("name", "large_query_threshold", "value", "10s", "servers",
                List.of(H + ":35882"))))).andExpect(status().isOk());
        ClusterOperator stub = operators.createObOperator(id).cluster();
        assertEquals("4", stub.getParameter("max_syslog_file_count"));
        assertEquals("10s", stub.getParameter("large_query_threshold"));
        call(get(p + "/parameters").param("changed", "true"), null).andExpect(jsonPath("$.data.contents[*].name")
                .value(allOf(hasItems("large_query_threshold", "max_syslog_file_count"), not(hasItem("cpu_count")))));
        call(get(p + "/parameterChanges").param("name", "large_query_threshold").param("operator", "admin"), null)
                .andExpect(jsonPath("$.data.contents[*].oldValue").value(contains("5s")))
                .andExpect(jsonPath("$.data.contents[0].target").value(H + ":35882"));
        call(get(p + "/parameterChanges").param("operator", "nobody"), null)
                .andExpect(jsonPath("$.data.contents").isEmpty());

        for (String wrong : List.of("-1", "many", "4M")) {
            call(put(p + "/parameters"), JSON.writeValueAsString(List.of(Map.of("name", "large_query_threshold",
                    "value", "20s"), Map.of("name", "max_syslog_file_count", "value", wrong))))
                    .andExpect(status().isBadRequest());
        }
        call(put(p + "/parameters"), "[{\"name\": \"large_query_threshold\", \"value\": \"500us\"}]")
                .andExpect(status().isBadRequest());
        assertEquals("10s", stub.getParameter("large_query_threshold"));
        call(get(p + "/parameterChanges"), null).andExpect(jsonPath("$.data.contents[*].newValue")
                .value(not(hasItem("20s"))));
    }
}
