/*
 * A list of running proxies, each given by host, SQL port and proxysys password.
 */
package com.veldevel.ocp.obproxyops.param;

import java.util.List;

import lombok.Data;

@Data
public class ObproxyTakeOverPreCheckParam {

    private List<ObproxyHost> hostInfoList;
}
