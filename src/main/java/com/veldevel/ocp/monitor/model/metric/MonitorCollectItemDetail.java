package com.veldevel.ocp.monitor.model.metric;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A series a collect item has recently produced, with the keys of its labels. */
@Data
@AllArgsConstructor
public class MonitorCollectItemDetail {

    private String series;
    private List<String> labels;
}
