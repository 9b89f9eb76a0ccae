package com.veldevel.ocp.binlog.request;

import lombok.Data;

/**
 * The cluster version to check the binlog services against.
 */
@Data
public class CheckBinlogCompatibilityRequest {
}
