/*
 * Result of checking one username across hosts, listing hosts where it exists and where it is
 * missing.
 */
package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.Data;

@Data
public class BatchCheckHostUserExistsResponse {

    private String username;
    private boolean allExist;
    private List<String> existsHosts;
    private List<String> missingHosts;
}
