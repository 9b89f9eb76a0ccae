package com.veldevel.ocp.alarm.model;

import lombok.Data;

/** What the alarm analysis takes; nothing yet, as for a cluster. */
@Data
public class AlarmAnalyzeParam {

}
