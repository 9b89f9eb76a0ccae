package com.veldevel.ocp.core.model.binlog;

import lombok.Data;

/** Limits per dump of an instance: events (rps) and bytes (bps) per second, 0 for none. */
@Data
public class BinlogInstanceThrottle {

    private Long rps;
    private Long bps;
}
