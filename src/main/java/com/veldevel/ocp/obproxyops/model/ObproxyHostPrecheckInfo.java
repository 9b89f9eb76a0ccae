package com.veldevel.ocp.obproxyops.model;

import lombok.Data;

/** Whether a proxy on a host can be taken over. */
@Data
public class ObproxyHostPrecheckInfo {

    private Long hostId;

    private String ip;

    private Integer sqlPort;

    private String version;

    private Boolean passed;

    private String failedReason;
}
