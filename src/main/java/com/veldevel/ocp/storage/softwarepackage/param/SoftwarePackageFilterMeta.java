package com.veldevel.ocp.storage.softwarepackage.param;

import com.veldevel.ocp.core.constant.file.FileType;

import java.util.List;

import lombok.Data;

/** The values the stored packages have, offered as the choices of the package filters. */
@Data
public class SoftwarePackageFilterMeta {

    /**
     * Each list holds only the distinct values that stored packages have, not every possible
     * value.
     */
    private List<FileType> fileTypeList;

    private List<String> versionList;

    private List<String> operatingSystemList;

    private List<String> architectureList;
}
