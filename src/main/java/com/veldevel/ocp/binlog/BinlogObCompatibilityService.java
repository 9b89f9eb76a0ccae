/*
 * Checks each binlog cluster that serves an OB cluster against a given OB version and returns one
 * result per binlog cluster.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.BinlogObCompatibilityCheckResult;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;

import java.util.List;

public interface BinlogObCompatibilityService {

    List<BinlogObCompatibilityCheckResult> checkBinlogObCompatibility(Long id, CheckBinlogCompatibilityRequest request);
}
