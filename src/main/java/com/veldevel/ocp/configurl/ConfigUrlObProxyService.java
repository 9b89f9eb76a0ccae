package com.veldevel.ocp.configurl;

import com.veldevel.ocp.configurl.model.GetObProxyConfigParam;
import com.veldevel.ocp.configurl.model.ObProxyConfig;
import com.veldevel.ocp.configurl.model.ObProxyConfigWithTemplate;

/** Tells proxies where this config server serves the RS list of each registered cluster. */
public interface ConfigUrlObProxyService {

    /**
     * URLs of every cluster, or only those behind the named proxy cluster.
     */
    ObProxyConfig getObProxyConfig(GetObProxyConfigParam param);

    /**
     * One URL that holds ${ObRegion} where a cluster name goes.
     */
    ObProxyConfigWithTemplate getObProxyConfigWithTemplate(GetObProxyConfigParam param);
}
