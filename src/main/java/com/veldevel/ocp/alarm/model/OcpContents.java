/*
 * A list of items beside a separate long total count.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;

@Data
public class OcpContents<T> {

    private List<T> contents;

    private long totalCount;
}
