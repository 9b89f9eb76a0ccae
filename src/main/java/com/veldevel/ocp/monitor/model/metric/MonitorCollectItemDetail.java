/*
 * Pairs a series name with the list of label names that series has, both given to the constructor.
 */
package com.veldevel.ocp.monitor.model.metric;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MonitorCollectItemDetail {

    private String series;
    private List<String> labels;
}
