/*
 * Result of a batch directory check: an overall pass flag plus DirectoryResult entries, each
 * naming a host, its address and a directory with exists, readable and writable flags.
 */
package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.Data;

@Data
public class BatchCheckHostDirectoryResponse {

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
