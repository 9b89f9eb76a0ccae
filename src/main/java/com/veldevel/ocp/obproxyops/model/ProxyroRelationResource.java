package com.veldevel.ocp.obproxyops.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** Per database cluster the proxy cluster links, the proxy clusters that link it too. */
@Data
public class ProxyroRelationResource {

    private Map<String, List<String>> obproxyClustersByObCluster;
}
