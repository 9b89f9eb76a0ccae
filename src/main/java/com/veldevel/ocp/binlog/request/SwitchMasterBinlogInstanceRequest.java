/*
 * Request body with a nullable Boolean force flag and no validation rules.
 */
package com.veldevel.ocp.binlog.request;

import lombok.Data;

@Data
public class SwitchMasterBinlogInstanceRequest {

    private Boolean force;
}
