package com.veldevel.ocp.core.distributed.lock;

/** Builds the names of the locks shared by all servers. */
public final class LockKeys {

    private LockKeys() {}

    /** Key of a lock that guards one piece of server-wide work, named after its owner. */
    public static String globalKey(String name) {
        // globalKey("report") gives "global:report".
        return "global:" + name;
    }
}
