package com.veldevel.ocp.service.task.param;

import java.util.List;

import lombok.Data;

/** The task runs to retry in one call. */
@Data
public class BatchRetryTaskParam {

    private List<Long> taskInstanceIdList;
}
