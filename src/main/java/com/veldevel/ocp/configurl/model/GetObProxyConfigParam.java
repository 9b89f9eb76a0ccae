package com.veldevel.ocp.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GetObProxyConfigParam {

    private String obproxyClusterName;

    /**
     * When true, the reply carries the version alone, which changes with the content.
     */
    private boolean versionOnly;

    /** User_ID, UID and ObRegionGroup name the caller on multi-user config servers; they select nothing here. */
    public static GetObProxyConfigParam fromParams(String userId, String uid, String obRegionGroup,
            String obproxyClusterName, boolean versionOnly) {
        return new GetObProxyConfigParam(obproxyClusterName, versionOnly);
    }
}
