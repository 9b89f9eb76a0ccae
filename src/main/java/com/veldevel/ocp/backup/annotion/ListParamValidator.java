/*
 * Compiles the constraint's expression when the validator is initialized and reuses it for every
 * check.
 */
package com.veldevel.ocp.backup.annotion;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;
import java.util.regex.Pattern;

/** Checks a list against {@link ListParamValid}: each element must match the whole expression. */
public class ListParamValidator implements ConstraintValidator<ListParamValid, List<String>> {

    private Pattern pattern;

    @Override
    public void initialize(ListParamValid annotation) {
        pattern = Pattern.compile(annotation.regexp());
    }

    @Override
    public boolean isValid(List<String> value, ConstraintValidatorContext context) {
        // A null list passes, leaving presence to other constraints, and an empty list passes
        // because allMatch holds vacuously. A null element fails. matches() needs the full string,
        // so with regexp [0-9]+ the element 12a fails.
        return value == null || value.stream().allMatch(v -> v != null && pattern.matcher(v).matches());
    }
}
