package com.veldevel.ocp.core.util;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/** Pages of a list that is whole in memory. */
public final class PageUtils {

    private PageUtils() {}

    /** The pageable's page of the list; all of it when unpaged. */
    public static <T> Page<T> page(List<T> list, Pageable pageable) {
        if (pageable.isUnpaged()) {
            return new PageImpl<>(list);
        }
        // The offset is clamped, so an offset past the end gives an empty page instead of an
        // exception.
        int from = (int) Math.min(pageable.getOffset(), list.size());
        // The sum is taken as long so that offset plus page size cannot overflow int. The total is
        // always the whole list's size.
        return new PageImpl<>(list.subList(from, (int) Math.min((long) from + pageable.getPageSize(), list.size())),
                pageable, list.size());
    }
}
