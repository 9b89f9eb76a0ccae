/*
 * Settings for adding many hosts at once by inner address; every field except vpcId, kind and
 * description must be present when validated, and the address list must not be empty.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostKind;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class BatchCreateHostRequest {

    @NotEmpty
    private List<String> innerIpAddressList;
    @NotNull
    private Integer sshPort;
    @NotNull
    private Long credentialId;
    @NotNull
    private Long idcId;
    @NotNull
    private Long typeId;
    private Long vpcId;
    private HostKind kind;
    private String description;
}
