package com.veldevel.ocp.compute.host.param;

import java.util.List;

import lombok.Data;

/**
 * The product types whose requirements a host's OS is checked against.
 */
@Data
public class CheckSystemInfoRequest {

    private List<String> productTypes;
}
