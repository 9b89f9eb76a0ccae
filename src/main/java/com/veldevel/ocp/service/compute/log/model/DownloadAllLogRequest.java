package com.veldevel.ocp.service.compute.log.model;

import java.util.List;

import lombok.Data;

/** The hosts whose logs are downloaded as one zip. */
@Data
public class DownloadAllLogRequest {

    private List<Long> hostIds;
}
