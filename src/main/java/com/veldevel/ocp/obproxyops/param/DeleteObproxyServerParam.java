package com.veldevel.ocp.obproxyops.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Proxy servers to delete; force deletes the records when a host does not answer. */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeleteObproxyServerParam extends ObproxyServersParam {

    private Boolean force;
}
