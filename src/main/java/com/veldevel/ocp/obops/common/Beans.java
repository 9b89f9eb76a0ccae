package com.veldevel.ocp.obops.common;

import org.springframework.beans.BeanUtils;

/** A bean copy in one expression. */
public final class Beans {

    private Beans() {}

    /** Copies the source's properties into the target and returns the target. */
    public static <T> T copy(Object source, T target) {
        // Properties with a getter on the source and a matching setter on the target are copied;
        // the target's other values stay.
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
