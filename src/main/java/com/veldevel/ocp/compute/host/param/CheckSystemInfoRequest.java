/*
 * Product types for a system info check; no constraint applies, so null or empty lists pass.
 */
package com.veldevel.ocp.compute.host.param;

import java.util.List;

import lombok.Data;

@Data
public class CheckSystemInfoRequest {

    private List<String> productTypes;
}
