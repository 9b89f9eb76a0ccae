/*
 * Carries page metadata for paginated answers as four plain values, with the page number shifted
 * to start at 1.
 */
package com.veldevel.ocp.core.response;

import com.veldevel.ocp.common.pagination.PaginatedResult;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomPage {

    private int number;
    private int size;
    private int totalPages;
    private long totalElements;

    /** The page of the result, numbered from 1. */
    public static CustomPage fromResult(PaginatedResult<?> result) {
        // A result number of 0 becomes page 1; size, total pages and total elements pass through
        // unchanged.
        return new CustomPage(result.number() + 1, result.size(), result.totalPages(), result.totalElements());
    }
}
