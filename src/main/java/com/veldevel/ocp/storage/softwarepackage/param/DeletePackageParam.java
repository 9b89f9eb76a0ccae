package com.veldevel.ocp.storage.softwarepackage.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** The ids of the packages to delete. */
@Data
public class DeletePackageParam {

    /**
     * At least one id is required; one missing id stops the whole batch.
     */
    @NotEmpty
    private List<Long> idList;
}
