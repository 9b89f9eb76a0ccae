package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ChangeObproxyPasswordParam {

    @NotBlank
    private String newPassword;
}
