/*
 * Declares a method annotation that carries the OpenAPI Operation meta-annotation. Spring's
 * merged-annotation lookup then reads its five attributes as the Operation attributes of the same
 * names, and each empty default leaves that attribute unset.
 */
package com.veldevel.ocp.server.common.controller.openapi;

import io.swagger.v3.oas.annotations.Operation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/** Documents an API operation; the values are handed to the OpenAPI operation. */
@Documented
@Operation
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiOperation {

    @AliasFor(annotation = Operation.class)
    String summary() default "";

    @AliasFor(annotation = Operation.class)
    String operationId() default "";

    @AliasFor(annotation = Operation.class)
    String description() default "";

    @AliasFor(annotation = Operation.class)
    String method() default "";

    @AliasFor(annotation = Operation.class)
    String[] tags() default {};
}
