/*
 * Success answer whose data holds the item list plus a CustomPage with the paging numbers.
 */
package com.veldevel.ocp.core.response;

import lombok.Data;
import lombok.EqualsAndHashCode;

public class PaginatedResponse<T> extends SuccessResponse<PaginatedResponse.PaginatedData<T>> {

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class PaginatedData<T> extends IterableResponse.IterableData<T> {
        private CustomPage page;
    }
}
