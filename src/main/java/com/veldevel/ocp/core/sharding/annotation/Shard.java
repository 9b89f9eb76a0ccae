package com.veldevel.ocp.core.sharding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a scheduled method whose work is shared out over the servers by the rows of an entity:
 * each run sees this server's share in {@link ShardContext#getCurrentShard()}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Shard {

    /**
     * The metadb entity whose rows are shared out.
     */
    Class<?> by();

    /**
     * How the rows are spread over the servers.
     */
    Mode mode() default Mode.HASH;

    /**
     * Ways of spreading rows over the servers.
     */
    enum Mode {
        /** Each row goes to one server, chosen by its id. */
        HASH
    }
}
