/*
 * Lombok data holder for a tablespace's id, name and encryption algorithm.
 */
package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

@Data
public class Tablespace {

    private Long tablespaceId;

    private String name;

    private String encryptionAlgorithm;
}
