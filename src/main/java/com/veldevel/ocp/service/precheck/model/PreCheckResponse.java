/*
 * Result of one check run, with its id, scenario and overall status, plus a status and message for
 * each item; Lombok generates accessors and all-arguments constructors at both levels.
 */
package com.veldevel.ocp.service.precheck.model;

import com.veldevel.ocp.core.constant.precheck.PreCheckStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PreCheckResponse {

    private String checkId;

    private String scenario;

    private PreCheckStatus status;

    private List<Item> items;

    @Data
    @AllArgsConstructor
    public static class Item {

        private String key;

        private String name;

        private PreCheckStatus status;

        private String message;
    }
}
