package com.veldevel.ocp.alarm.model;

import lombok.Getter;

/**
 * The legacy alarm envelope with data; data(...) gives back S, the concrete response.
 */
@Getter
public abstract class OcpDataResponse<T, S extends OcpDataResponse<T, S>> extends OcpSuccessResponse {

    private T data;

    @SuppressWarnings("unchecked")
    public S data(T data) {
        this.data = data;
        // This unchecked cast holds only while S is the subclass itself, as in each response.
        return (S) this;
    }
}
