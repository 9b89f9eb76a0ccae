package com.veldevel.ocp.compute.host.model;

import lombok.Data;

/**
 * The outcome of the pre-create check of one address.
 */
@Data
public class PreCreateHostCheckResult {

    private String innerIpAddress;
    private boolean passed;
    private String message;
}
