/*
 * License details: end user, license id and type, product type, issuance, activation and expiry
 * times, and a node count.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ObLicenseInfo {

    private String endUser;

    private String licenseId;

    private String licenseType;

    private String productType;

    private LocalDateTime issuanceDate;

    private LocalDateTime activationTime;

    private LocalDateTime expiredTime;

    private Integer nodeNum;
}
