package com.veldevel.ocp.service.task.model;

import lombok.Data;

/** A task run as shown to clients. */
@Data
public class WrappedTaskInstance {

    private Long id;
}
