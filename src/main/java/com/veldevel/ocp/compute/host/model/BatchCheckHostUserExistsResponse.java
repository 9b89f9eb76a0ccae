package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.Data;

/**
 * The hosts that have the user, and those that don't.
 */
@Data
public class BatchCheckHostUserExistsResponse {

    private String username;
    private boolean allExist;
    private List<String> existsHosts;
    private List<String> missingHosts;
}
