package com.veldevel.ocp.alarm.helper;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Fixes the page number and size of the legacy alarm lists: pages start at 1, sizes default and are capped.
 */
@RequiredArgsConstructor
public class PaginationCalculator {

    private final int defaultPageSize;

    private final int maxPageSize;

    public Integer fixPageNo(Integer pageNo) {
        return pageNo == null || pageNo < 1 ? 1 : pageNo;
    }

    public Integer fixPageSize(Integer pageSize) {
        // E.g. with 2000 and 5000: null or 0 gives 2000, 9000 gives 5000.
        return pageSize == null || pageSize < 1 ? defaultPageSize : Math.min(pageSize, maxPageSize);
    }

    /** The two calculators, injected by field name. */
    @Configuration
    public static class Beans {

        @Bean
        public PaginationCalculator pageCalcForStaticConfig() {
            // The default equals the cap, so any size above 200 is cut to 200.
            return new PaginationCalculator(200, 200);
        }

        @Bean
        public PaginationCalculator pageCalcForLargeScale() {
            return new PaginationCalculator(2000, 5000);
        }
    }
}
