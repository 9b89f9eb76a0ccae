/*
 * Lombok data holder for a list of task instance ids.
 */
package com.veldevel.ocp.service.task.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchRetryTaskParam {

    private List<Long> taskInstanceIdList;
}
