/*
 * Addresses to check before creating hosts; @NotEmpty rejects a null or empty list.
 */
package com.veldevel.ocp.compute.host.model;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class PreCreateHostCheckRequest {

    @NotEmpty
    private List<String> innerIpAddressList;
}
