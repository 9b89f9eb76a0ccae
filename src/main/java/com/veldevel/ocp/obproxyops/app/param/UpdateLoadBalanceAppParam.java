/*
 * Request body for an app update; only settings can change.
 */
package com.veldevel.ocp.obproxyops.app.param;

import lombok.Data;

@Data
public class UpdateLoadBalanceAppParam {

    private String settings;
}
