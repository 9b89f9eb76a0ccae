/*
 * Data holder for a pass or fail outcome plus a list of failure reasons.
 */
package com.veldevel.ocp.binlog.model;

import java.util.List;

import lombok.Data;

@Data
public class ActiveBinlogPreCheckResult {

    private boolean passed;
    private List<String> failedReasons;
}
