/*
 * Lombok data holder with a single Long id.
 */
package com.veldevel.ocp.service.task.model;

import lombok.Data;

@Data
public class WrappedTaskInstance {

    private Long id;
}
