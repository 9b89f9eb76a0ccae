/*
 * Data holder for one check: whether it succeeded, and a message.
 */
package com.veldevel.ocp.core.model.credential;

import lombok.Data;

@Data
public class ValidationDetail {

    private boolean succeeded;

    private String message;
}
