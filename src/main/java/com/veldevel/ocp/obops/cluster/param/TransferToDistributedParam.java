package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * The zones and hosts that make a one-server cluster distributed.
 */
@Data
public class TransferToDistributedParam {
}
