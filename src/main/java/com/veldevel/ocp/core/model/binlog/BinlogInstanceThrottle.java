/*
 * Data holder for two throttle limits, rps and bps.
 */
package com.veldevel.ocp.core.model.binlog;

import lombok.Data;

@Data
public class BinlogInstanceThrottle {

    private Long rps;
    private Long bps;
}
