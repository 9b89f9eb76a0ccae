package com.veldevel.ocp.service.operation;

import com.veldevel.ocp.service.compute.log.model.DownloadAllLogRequest;
import com.veldevel.ocp.service.compute.log.model.QueryLogRequest;
import com.veldevel.ocp.service.compute.log.model.QueryLogResult;

import java.io.IOException;
import java.util.List;

import org.springframework.core.io.Resource;

/** Reads the logs of hosts through their agents. */
public interface QueryLogService {

    /**
     * One host's log lines per file. Null request fields fall back to empty name and keyword and
     * 100 lines.
     */
    QueryLogResult queryLog(Long hostId, QueryLogRequest request);

    /** The logs of the hosts as one zip, each host's files under a folder named by its address. */
    Resource downloadLog(List<Long> hostIds, DownloadAllLogRequest request) throws IOException;
}
