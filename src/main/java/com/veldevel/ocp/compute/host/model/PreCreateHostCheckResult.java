/*
 * Outcome of the pre-create check for one address, with a pass flag and a message.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.Data;

@Data
public class PreCreateHostCheckResult {

    private String innerIpAddress;
    private boolean passed;
    private String message;
}
