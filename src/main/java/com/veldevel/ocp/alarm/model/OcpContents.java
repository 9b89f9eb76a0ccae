package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;

/** A page of a legacy alarm list: its contents and how many there are in all. */
@Data
public class OcpContents<T> {

    private List<T> contents;

    private long totalCount;
}
