/*
 * Names and ids the cluster whose root service was registered.
 */
package com.veldevel.ocp.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RegisterObRootServiceResult {

    private String obCluster;

    private Long obClusterId;
}
