package com.veldevel.ocp.obproxyops.app.model;

import java.util.List;

import lombok.Data;

/** What the clients of an app balance over. */
@Data
public class LoadBalanceAppInfo {

    private String appName;
    private String clusterName;
    private String settings;
    private List<Proxy> proxies;

    /**
     * weight is 100 for a running proxy, otherwise 0. port is its SQL port.
     */
    public record Proxy(String ip, Integer port, int weight) {}
}
