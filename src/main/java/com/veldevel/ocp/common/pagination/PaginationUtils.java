/*
 * Cuts one zero-based page out of an in-memory list.
 */
package com.veldevel.ocp.common.pagination;

import java.util.List;

public final class PaginationUtils {

    private PaginationUtils() {}

    /** The page of the list; number from 0. */
    public static <T> PaginatedResult<T> paging(List<T> list, int number, int size) {
        // Long math avoids int overflow and pages past the end come back empty; e.g. 10 items,
        // size 3, number 3 gives one item and 4 pages.
        long from = Math.min((long) number * size, list.size());
        return new PaginatedResult<>(list.subList((int) from, (int) Math.min(from + size, list.size())), number,
                size, (int) ((list.size() + (long) size - 1) / size), list.size());
    }
}
