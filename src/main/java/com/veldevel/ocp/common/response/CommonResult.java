/*
 * Wraps any payload in a JSON response envelope with code, message, success flag and data.
 */
package com.veldevel.ocp.common.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonResult<T> {

    /**
     * Jackson writes these four fields under capitalized keys, so clients read Code, Message,
     * Success and Data.
     */
    @JsonProperty("Code")
    private int code;

    @JsonProperty("Message")
    private String message;

    @JsonProperty("Success")
    private boolean success;

    @JsonProperty("Data")
    private T data;

    /**
     * Fixes code 200, message successful and success true; the no-argument form sends a null
     * payload.
     */
    public static <T> CommonResult<T> success(T data) {
        return new CommonResult<>(200, "successful", true, data);
    }

    public static <T> CommonResult<T> success() {
        return success(null);
    }
}
