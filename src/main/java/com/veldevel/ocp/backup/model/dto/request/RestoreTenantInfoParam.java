package com.veldevel.ocp.backup.model.dto.request;

import lombok.Data;

/** The target tenant of a restore: an existing tenant (its id) that databases or tables are restored into. */
@Data
public class RestoreTenantInfoParam {

    private Long id;
}
