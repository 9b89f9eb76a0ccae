package com.veldevel.ocp.monitor.param;

/** The new fields of the custom metric item with that metric key. */
public class UpdateMetricItemParam extends CreateMetricItemParam {
}
