package com.veldevel.ocp.obproxyops.model;

import lombok.Data;

@Data
public class ProxyroRelationResource {
}
