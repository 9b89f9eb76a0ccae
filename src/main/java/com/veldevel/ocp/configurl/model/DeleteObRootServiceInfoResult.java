/*
 * Result of a root-service delete: the cluster name and how many rows went.
 */
package com.veldevel.ocp.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DeleteObRootServiceInfoResult {

    private String clusterName;

    private int deletedCount;
}
