/*
 * Holds the same fields as CreateMetricItemParam under a separate type used for updates.
 */
package com.veldevel.ocp.monitor.param;

public class UpdateMetricItemParam extends CreateMetricItemParam {
}
