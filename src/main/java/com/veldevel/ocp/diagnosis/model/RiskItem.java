package com.veldevel.ocp.diagnosis.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A risk found: its kind (a metric or server_not_running), where, its value, and what it means. */
@Data
@AllArgsConstructor
public class RiskItem {

    /**
     * The all-args constructor takes these in this order; value is a boxed Double and may be null.
     */
    private String type;
    private String target;
    private Double value;
    private String description;
}
