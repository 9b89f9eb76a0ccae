package com.veldevel.ocp.monitor;

import java.util.Collection;

import org.springframework.data.jpa.domain.Specification;

/** The list filters of the item queries: a null or empty filter does not filter. */
final class MonitorItemSpecifications {

    private MonitorItemSpecifications() {}

    static <T> Specification<T> contains(String property, String text) {
        // Backslash is escaped first, so the escapes added for % and _ are not doubled: "a_b"
        // becomes "%a\_b%" and matches only a literal underscore.
        return (root, query, builder) -> text == null || text.isEmpty() ? null : builder.like(root.get(property),
                "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%", '\\');
    }

    static <T> Specification<T> in(String property, Collection<?> values) {
        return (root, query, builder) -> values == null || values.isEmpty() ? null : root.get(property).in(values);
    }
}
