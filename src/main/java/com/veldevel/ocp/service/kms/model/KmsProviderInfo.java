package com.veldevel.ocp.service.kms.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A KMS a tenant's TDE can use: its code (EnableTdeParam.KmsInfo.provider) and the tde_method it sets. */
@Data
@AllArgsConstructor
public class KmsProviderInfo {

    private String provider;

    private String name;

    private String tdeMethod;
}
