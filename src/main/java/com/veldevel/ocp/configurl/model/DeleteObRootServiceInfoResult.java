package com.veldevel.ocp.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * How many root-service records (one per cluster id) of the name were removed.
 */
@Data
@AllArgsConstructor
public class DeleteObRootServiceInfoResult {

    private String clusterName;

    private int deletedCount;
}
