package com.veldevel.ocp.core.model.credential;

import lombok.Data;

/** Whether a connection check passed, and what the other side said. */
@Data
public class ValidationDetail {

    private boolean succeeded;

    private String message;
}
