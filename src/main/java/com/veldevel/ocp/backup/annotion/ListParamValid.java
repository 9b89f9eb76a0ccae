/*
 * Bean Validation constraint for list parameters or fields, checked at runtime by
 * ListParamValidator against the regexp attribute.
 */
package com.veldevel.ocp.backup.annotion;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Requires every element of a list parameter to match a regular expression. */
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ListParamValidator.class)
public @interface ListParamValid {

    // Compiled once when the validator is initialized, then matched against each whole element.
    String regexp();

    // Bean Validation message interpolation fills {regexp} from the attribute.
    String message() default "element does not match {regexp}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
