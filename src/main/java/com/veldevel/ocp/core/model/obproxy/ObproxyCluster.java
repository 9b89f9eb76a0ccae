package com.veldevel.ocp.core.model.obproxy;

import lombok.Data;

/**
 * A cluster of proxies.
 */
@Data
public class ObproxyCluster {
}
