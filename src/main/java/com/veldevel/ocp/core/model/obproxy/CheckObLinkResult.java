package com.veldevel.ocp.core.model.obproxy;

import java.util.List;

import lombok.Data;

/**
 * Whether proxies can link to a cluster (the proxyro user signs in with the given password, else why not), and
 * the proxy clusters of type T that the platform links to it.
 */
@Data
public class CheckObLinkResult<T> {

    private Boolean passed;

    private String failedReason;

    private List<T> obproxyClusters;
}
