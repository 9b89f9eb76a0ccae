/*
 * Data holder for one dump connection: its id, client address, start time and position.
 */
package com.veldevel.ocp.core.model.binlog;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class BinlogInstanceDump {

    private String id;
    private String clientAddress;
    private OffsetDateTime startTime;
    private Long position;
}
