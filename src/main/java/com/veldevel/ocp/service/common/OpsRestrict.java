package com.veldevel.ocp.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an operation on a cluster that may not run on the platform's own meta cluster. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpsRestrict {

    /**
     * Name of the parameter holding the cluster id. It must be a Long, or no check is made.
     */
    String value();
}
