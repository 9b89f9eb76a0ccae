/*
 * Settings for importing one host: inner address, SSH port, credential, IDC and type are required
 * when validated, while VPC, kind, alias and description may be absent.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostKind;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ImportHostRequest {

    @NotBlank
    private String innerIpAddress;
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
    private String alias;
    private String description;
}
