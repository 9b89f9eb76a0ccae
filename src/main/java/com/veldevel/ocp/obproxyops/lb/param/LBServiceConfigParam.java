package com.veldevel.ocp.obproxyops.lb.param;

import java.util.Map;

import lombok.Data;

@Data
public class LBServiceConfigParam {

    private Map<String, Object> config;
}
