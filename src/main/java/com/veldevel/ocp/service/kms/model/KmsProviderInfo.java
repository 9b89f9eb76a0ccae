package com.veldevel.ocp.service.kms.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A KMS a tenant's TDE can use: its code, the tde_method it sets and the EnableTdeParam.KmsInfo fields it needs. */
@Data
@AllArgsConstructor
public class KmsProviderInfo {

    /**
     * An outside master key stores EXTERNAL's code here; own keys store null, not OWN's code.
     */
    private String provider;

    private String name;

    private String tdeMethod;

    private List<String> fields;
}
