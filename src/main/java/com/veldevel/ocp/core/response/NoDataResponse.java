package com.veldevel.ocp.core.response;

/**
 * A successful answer with no data.
 */
public class NoDataResponse extends SuccessResponse<Void> {
}
