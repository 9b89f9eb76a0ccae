/*
 * Data holder for a server's id, host id, IP address, port and status enum.
 */
package com.veldevel.ocp.binlog.model;

import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;

import lombok.Data;

@Data
public class BinlogServer {

    private Long id;
    private Long hostId;
    private String ip;
    private Integer port;
    private BinlogServerStatus status;
}
