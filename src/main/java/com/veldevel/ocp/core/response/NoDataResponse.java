/*
 * Success answer without payload; a Void data field can only stay null.
 */
package com.veldevel.ocp.core.response;

public class NoDataResponse extends SuccessResponse<Void> {
}
