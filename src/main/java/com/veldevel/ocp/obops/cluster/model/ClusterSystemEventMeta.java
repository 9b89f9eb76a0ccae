/*
 * The event names known for each module, as a map from module name to a set.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ClusterSystemEventMeta {

    private Map<String, Set<String>> moduleEvents;
}
