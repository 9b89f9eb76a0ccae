package com.veldevel.ocp.storage.softwarepackage.param;

import com.veldevel.ocp.core.constant.file.FileType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/** Package filters, all ANDed: a keyword within the file name, and lists of which a package matches any element. */
@Data
@Builder
public class QueryPackageParam {

    /**
     * Matched literally as a substring of the file name; LIKE wildcards in it are escaped.
     */
    private String keyword;

    private List<FileType> fileTypeList;

    private List<String> versionList;

    private List<String> operatingSystemList;

    private List<String> architectureList;

    /**
     * Adds each package's installations, loaded only for the ids on the page.
     */
    private boolean withInstallationData;
}
