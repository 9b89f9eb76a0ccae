/*
 * Data holder for the host and OB server counts of one IDC.
 */
package com.veldevel.ocp.core.model.host;

import lombok.Data;

@Data
public class HostIdcStats {

    private Long idcId;
    private String idcName;
    private String regionName;
    private long hostCount;
    private long obServerCount;
}
