/*
 * Success answer whose data wraps the returned items in a contents list.
 */
package com.veldevel.ocp.core.response;

import java.util.List;

import lombok.Data;

public class IterableResponse<T> extends SuccessResponse<IterableResponse.IterableData<T>> {

    @Data
    public static class IterableData<T> {
        private List<T> contents;
    }
}
