package com.veldevel.ocp.obops.common.param;

import lombok.Builder;
import lombok.Data;

/**
 * The name (unique) and optional description of a new certificate group; its files come apart.
 */
@Data
@Builder
public class CreateCertificateGroupParam {

    private String name;

    private String description;
}
