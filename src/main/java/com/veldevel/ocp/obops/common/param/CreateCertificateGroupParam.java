/*
 * Name and description of a new certificate group.
 */
package com.veldevel.ocp.obops.common.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CreateCertificateGroupParam {

    private String name;

    private String description;
}
