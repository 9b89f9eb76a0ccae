package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.Data;

/**
 * Each directory on each host: whether it exists and can be read and written.
 */
@Data
public class BatchCheckHostDirectoryResponse {

    /** True when every directory exists and is readable and writable on every host. */
    private boolean allPassed;
    private List<DirectoryResult> results;

    @Data
    public static class DirectoryResult {
        private Long hostId;
        private String innerIpAddress;
        private String directory;
        private boolean exists;
        private boolean readable;
        private boolean writable;
    }
}
