package com.veldevel.ocp.obops.tenant.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** The algorithms an encrypted tablespace can take. */
@Data
@AllArgsConstructor
public class EncryptionAlgorithms {

    /**
     * The ALGORITHMS list, in the order createTablespace accepts them.
     */
    private List<String> algorithms;
}
