package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * The certificate group a cluster's SQL connections use with SSL.
 */
@Data
public class EnableObSSLParam {
}
