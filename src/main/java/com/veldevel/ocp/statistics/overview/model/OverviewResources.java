package com.veldevel.ocp.statistics.overview.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A resource's last value of a metric, in the group of its labels. */
@Data
@AllArgsConstructor
public class OverviewResources<T> {

    private T resource;
    private String metric;
    private Map<String, String> labels;
    private Double value;
}
