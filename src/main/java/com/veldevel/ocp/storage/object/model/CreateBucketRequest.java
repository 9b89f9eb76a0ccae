package com.veldevel.ocp.storage.object.model;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** A bucket to create, or the new description of the bucket of that name. */
@Data
public class CreateBucketRequest {

    /**
     * This is also the key that updateBucket looks the bucket up by.
     */
    @NotBlank
    private String name;

    private String description;
}
