package com.veldevel.ocp.core.sharding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a scheduled method whose work is shared out over the servers by the rows of an entity. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Shard {

    /**
     * Entity class whose rows are split over the servers.
     */
    Class<?> by();

    /**
     * HASH is the only mode.
     */
    Mode mode() default Mode.HASH;

    enum Mode {
        HASH
    }
}
