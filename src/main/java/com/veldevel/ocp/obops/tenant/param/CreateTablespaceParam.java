/*
 * Lombok holder of a new tablespace's name and encryption algorithm.
 */
package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

@Data
public class CreateTablespaceParam {

    private String name;

    private String encryptionAlgorithm;
}
