/*
 * Request body carrying a cluster id that validation requires to be non-null.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ActiveBinlogPreCheckRequest {

    @NotNull
    private Long binlogClusterId;
}
