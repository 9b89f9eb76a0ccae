package com.veldevel.ocp.core.model.obproxy;

import lombok.Data;

/**
 * Whether proxies can link to a cluster, and the proxy clusters of type T that do.
 */
@Data
public class CheckObLinkResult<T> {
}
