/*
 * Each product type lists the OS settings a host needs, as name, kind and expected value, and
 * turns them into check items. fromValues maps names given as input to types.
 */
package com.veldevel.ocp.compute.checker.enums;

import com.veldevel.ocp.compute.checker.model.SystemCheckItem;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;
import java.util.List;

public enum ProductType {
    /**
     * Each row is name, kind and expected value, and the DIRECTORY rows have none. When two types
     * share an item, the check subtask compares the expected values as numbers.
     */
    OB_SERVER(item("vm.max_map_count", "KERNEL_PARAM", "655360"), item("fs.file-max", "KERNEL_PARAM", "6573688"),
            item("Max open files", "ULIMIT", "655350"), item("/data/1", "DIRECTORY", null),
            item("/data/log1", "DIRECTORY", null)),
    OB_PROXY(item("net.core.somaxconn", "KERNEL_PARAM", "2048"), item("Max open files", "ULIMIT", "655350"),
            item("/home/admin", "DIRECTORY", null));

    private final List<String[]> requirements;

    ProductType(String[]... requirements) {
        // List.of keeps the rows in declared order.
        this.requirements = List.of(requirements);
    }

    private static String[] item(String name, String type, String expected) {
        return new String[] {name, type, expected};
    }

    /** The requirements as check items to send to the host's agent. */
    public List<SystemCheckItem> getRequirements() {
        // A new item list is built on each call, so callers can fill in actual and passed without
        // touching the enum.
        return requirements.stream().map(r -> {
            SystemCheckItem item = new SystemCheckItem();
            item.setName(r[0]);
            item.setType(r[1]);
            item.setExpected(r[2]);
            return item;
        }).toList();
    }

    /** The product types of the names; an unknown name is an illegal argument. */
    public static List<ProductType> fromValues(List<String> values) {
        // Matching ignores case, so "ob_proxy" gives OB_PROXY; the input's order and any
        // duplicates are kept.
        return values.stream().map(v -> Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(v))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(ErrorCodes.COMPUTE_PRODUCT_TYPE_INVALID, v)))
                .toList();
    }
}
