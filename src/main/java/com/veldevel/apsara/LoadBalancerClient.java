/*
 * Calls an outside load balancer's REST API for instances, listeners and backend weights. Each
 * call takes a service map with endpoint, user and passwd, so one bean serves every load balancer
 * of its kind, whose paths the constructor fields fix. Every request goes through send, which
 * builds the URI, adds basic auth and reads the answer as JSON.
 */
package com.veldevel.apsara;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/** The client of an outside load balancer. */
@RequiredArgsConstructor
public class LoadBalancerClient {

    private final RestClient http = RestClient.create();
    @Getter
    private final String factoryName;
    private final String instancesPath;
    private final String backendsName;

    /** Creates an instance named name with a listener on the port; its id at the load balancer. */
    public String createInstance(Map<String, Object> service, String name, int port) {
        // The listener request needs the id from the first answer, so the two requests run in this
        // order.
        String id = send(service, HttpMethod.POST, "", Map.of("name", name)).path("id").asText();
        send(service, HttpMethod.POST, "/" + id + "/listeners", Map.of("port", port));
        return id;
    }

    /** Adds the backend (ip:port) to the instance with the weight, or changes its weight. */
    public JsonNode setWeight(Map<String, Object> service, String instanceId, String backend, int weight) {
        return send(service, HttpMethod.PUT, "/" + instanceId + "/" + backendsName + "/" + backend,
                Map.of("weight", weight));
    }

    public JsonNode deleteInstance(Map<String, Object> service, String instanceId) {
        return send(service, HttpMethod.DELETE, "/" + instanceId, Map.of());
    }

    private JsonNode send(Map<String, Object> service, HttpMethod method, String path, Object body) {
        String uri = service.get("endpoint") + instancesPath + path;
        try {
            return http.method(method).uri(uri).body(body).headers(h -> h.setBasicAuth(String.valueOf(
                    service.get("user")), String.valueOf(service.get("passwd")))).retrieve().body(JsonNode.class);
        } catch (RestClientException e) {
            // Client failures come back as OcpException carrying the method and URI, so the
            // caller's error names the request.
            throw new OcpException(e, ErrorCodes.COMMON_OPERATE_ERROR, method + " " + uri + ": " + e.getMessage());
        }
    }
}
