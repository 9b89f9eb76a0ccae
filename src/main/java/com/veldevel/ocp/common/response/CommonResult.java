package com.veldevel.ocp.common.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The envelope of the v2.2 routes under /services.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonResult<T> {

    private boolean successful;

    private T data;

    public static <T> CommonResult<T> success(T data) {
        return new CommonResult<>(true, data);
    }
}
