/*
 * The outcome of checking one host's proxy at its SQL port: version, pass flag and failure reason.
 */
package com.veldevel.ocp.obproxyops.model;

import lombok.Data;

@Data
public class ObproxyHostPrecheckInfo {

    private Long hostId;

    private String ip;

    private Integer sqlPort;

    private String version;

    private Boolean passed;

    private String failedReason;
}
