package com.veldevel.ocp.compute.host.model;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Addresses to check before hosts are created there.
 */
@Data
public class PreCreateHostCheckRequest {

    @NotEmpty
    private List<String> innerIpAddressList;
}
