package com.veldevel.ocp.core.constant.file;

import java.util.Arrays;

import lombok.Getter;

@Getter
public enum FileType {
    /**
     * Order matters: findFirst takes the first match, and UNKNOWN's empty suffix matches every
     * name, so UNKNOWN must stay last.
     */
    RPM(".rpm"),
    TAR_GZ(".tar.gz"),
    ZIP(".zip"),
    UNKNOWN("");

    private final String suffix;

    FileType(String suffix) {
        this.suffix = suffix;
    }

    /** The type whose suffix the file name ends with (UNKNOWN's empty suffix ends every name). */
    public static FileType fromFileName(String fileName) {
        // "a.tar.gz" gives TAR_GZ and "a.gz" gives UNKNOWN, so orElseThrow is never reached; a
        // null name throws NullPointerException.
        return Arrays.stream(values()).filter(type -> fileName.endsWith(type.suffix)).findFirst().orElseThrow();
    }
}
