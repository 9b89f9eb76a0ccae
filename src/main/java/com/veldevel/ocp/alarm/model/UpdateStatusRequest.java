/*
 * Body that sets the enabled flag; as a Boolean it may arrive null.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Data;

@Data
public class UpdateStatusRequest {

    private Boolean enabled;
}
