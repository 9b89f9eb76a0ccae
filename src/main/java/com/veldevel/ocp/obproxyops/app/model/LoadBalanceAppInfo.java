package com.veldevel.ocp.obproxyops.app.model;

import lombok.Data;

@Data
public class LoadBalanceAppInfo {
}
