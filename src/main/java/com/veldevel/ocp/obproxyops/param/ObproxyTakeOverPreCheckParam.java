package com.veldevel.ocp.obproxyops.param;

import java.util.List;

import lombok.Data;

/** Proxies on hosts to check before taking them over. */
@Data
public class ObproxyTakeOverPreCheckParam {

    private List<ObproxyHost> hostInfoList;
}
