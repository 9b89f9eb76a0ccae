package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * A new credential for the object storage a cluster uses.
 */
@Data
public class ChangeObjectStorageCredentialParam {
}
