package com.veldevel.ocp.storage.softwarepackage.param;

import java.util.List;

import lombok.Data;

/** An operating system that packages are built for, and the systems those packages also run on. */
@Data
public class CompatibleOperatingSystemParam {

    private String packageOperatingSystem;

    /**
     * The systems, other than packageOperatingSystem, that its packages also run on.
     */
    private List<String> compatibleOperatingSystemList;
}
