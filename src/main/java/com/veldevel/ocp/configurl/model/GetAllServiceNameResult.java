/*
 * Carries the list of service names that a service-name query returns.
 */
package com.veldevel.ocp.configurl.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GetAllServiceNameResult {

    private List<String> serviceNames;
}
