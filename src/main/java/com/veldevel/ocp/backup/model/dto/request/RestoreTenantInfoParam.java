/*
 * Lombok data holder carrying only an id.
 */
package com.veldevel.ocp.backup.model.dto.request;

import lombok.Data;

@Data
public class RestoreTenantInfoParam {

    private Long id;
}
