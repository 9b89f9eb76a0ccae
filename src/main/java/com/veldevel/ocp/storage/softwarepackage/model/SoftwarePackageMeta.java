package com.veldevel.ocp.storage.softwarepackage.model;

import com.veldevel.ocp.core.constant.file.FileType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/** A software package: its file, what the file name tells and, when asked for, the services installed from it. */
@Data
public class SoftwarePackageMeta {

    private Long id;

    private String name;

    private String bucketName;

    private String packageName;

    private FileType type;

    private String version;

    /**
     * Null when the file name has no release part.
     */
    private String releaseVersion;

    /**
     * Null when neither the release nor the version ends in an el, al or an tag.
     */
    private String operatingSystem;

    private String architecture;

    private Long size;

    private String sha256;

    private OffsetDateTime createTime;

    /**
     * Null unless installation data was asked for; then it is empty when nothing is installed from
     * the package.
     */
    private List<SoftwarePackageInstallation> installationData;
}
