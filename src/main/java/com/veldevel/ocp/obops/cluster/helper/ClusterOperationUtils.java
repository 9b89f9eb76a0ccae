package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;

/**
 * Reads the two forms of upgrade parameters into one.
 */
public final class ClusterOperationUtils {

    private ClusterOperationUtils() {}

    public static UpgradeObClusterParam validateAndParseUpgradeParam(String upgradeParam) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public static UpgradeObClusterParam fitOldUpgradePathParam(String destVersion, Long id, String rpmName,
            String operatingSystem) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public static void fitOldUpgradePathParam(UpgradeObClusterParam param, Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
