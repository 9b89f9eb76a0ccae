/*
 * Pairs an advice kind, INDEX or REWRITE, with a SQL id, a description and a suggestion.
 */
package com.veldevel.ocp.perf.sql.tuning.model;

import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SqlAdvice {

    private AdviceType type;

    private String sqlId;

    private String description;

    private String suggestion;
}
