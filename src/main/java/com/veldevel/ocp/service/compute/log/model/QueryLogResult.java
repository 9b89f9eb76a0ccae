/*
 * One host's query answer: its id, inner IP address, and lists of lines keyed by string.
 */
package com.veldevel.ocp.service.compute.log.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class QueryLogResult {

    private Long hostId;
    private String innerIpAddress;
    private Map<String, List<String>> logs;
}
