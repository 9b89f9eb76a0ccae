/*
 * Serves the list of known operating systems and, for each requested operating system, the systems
 * it is compatible with. Both values are read from PropertyService on every request rather than
 * cached in fields. The list comes from a comma-separated property, and the compatibility data
 * comes from a property holding a JSON object keyed by operating system name. An empty property,
 * or one that does not parse to a JSON object, produces empty lists and a logged warning instead
 * of an error response.
 */
package com.veldevel.ocp.server.common.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.storage.softwarepackage.param.CompatibleOperatingSystemParam;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v2/os")
public class PackageOperatingSystemController {

    /**
     * Plain comma-separated list of operating system names.
     */
    private static final String OPERATING_SYSTEMS_KEY = "ocp.software.package.operating-systems";
    /**
     * JSON object mapping an operating system name to an array of compatible names.
     */
    private static final String COMPATIBILITY_KEY = "ocp.software.package.operating-systems.compatibility";

    @Autowired
    private PropertyService propertyService;

    @Published(since = "4.4.1")
    @PermitAll
    @GetMapping("/all")
    public SuccessResponse<List<String>> getOperatingSystems() {
        String configValue = propertyService.getProperty(OPERATING_SYSTEMS_KEY);
        // StringUtils.isEmpty treats both a missing (null) and an empty property as absent.
        if (StringUtils.isEmpty(configValue)) {
            log.warn("property {} is empty, return empty list", OPERATING_SYSTEMS_KEY);
            return ResponseBuilder.single(Collections.emptyList());
        }
        // Trimming and then dropping blanks cleans stray separators; for example, " A, ,B," yields
        // ["A", "B"].
        List<String> operatingSystems = Arrays.stream(configValue.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        return ResponseBuilder.single(operatingSystems);
    }

    @Published(since = "4.4.1")
    @PermitAll
    @GetMapping("/compatible-versions")
    public SuccessResponse<List<CompatibleOperatingSystemParam>> getCompatibleVersion(
            @Parameter(description = "软件包类型List")
            @RequestParam(value = "operatingSystemList", required = false) List<String> operatingSystemList) {
        // An empty or missing request list returns early, before the property is read.
        if (operatingSystemList == null || operatingSystemList.isEmpty()) {
            return ResponseBuilder.single(Collections.emptyList());
        }

        String compatibilityConfig = propertyService.getProperty(COMPATIBILITY_KEY);
        if (StringUtils.isEmpty(compatibilityConfig)) {
            log.warn("property {} is empty, return empty compatible list", COMPATIBILITY_KEY);
            // Every requested name is echoed back in request order, duplicates included, each with
            // an empty compatibility list. Callers therefore always get one entry per input.
            return ResponseBuilder.single(operatingSystemList.stream()
                    .map(os -> {
                        CompatibleOperatingSystemParam param = new CompatibleOperatingSystemParam();
                        param.setPackageOperatingSystem(os);
                        param.setCompatibleOperatingSystemList(Collections.emptyList());
                        return param;
                    })
                    .collect(Collectors.toList()));
        }

        JsonNode jsonNode = JsonUtils.parseJsonString(compatibilityConfig);
        // A null parse result or any non-object JSON, such as an array or a bare string, is
        // treated the same as a missing property.
        if (jsonNode == null || !jsonNode.isObject()) {
            log.warn("property {} is not a valid JSON object, return empty compatible list", COMPATIBILITY_KEY);
            return ResponseBuilder.single(operatingSystemList.stream()
                    .map(os -> {
                        CompatibleOperatingSystemParam param = new CompatibleOperatingSystemParam();
                        param.setPackageOperatingSystem(os);
                        param.setCompatibleOperatingSystemList(Collections.emptyList());
                        return param;
                    })
                    .collect(Collectors.toList()));
        }

        // Each name is looked up as a top-level key. With config {"A":["B","C"]} and request [A,
        // D], the result is A→[B, C] and D→[].
        List<CompatibleOperatingSystemParam> result = operatingSystemList.stream()
                .map(os -> {
                    CompatibleOperatingSystemParam param = new CompatibleOperatingSystemParam();
                    param.setPackageOperatingSystem(os);
                    JsonNode osNode = jsonNode.get(os);
                    List<String> compatibleList = new ArrayList<>();
                    // A key whose value is not an array, for example "A":"B", is ignored and
                    // leaves the empty list in place.
                    if (osNode != null && osNode.isArray()) {
                        compatibleList = JsonUtils.readValueList(osNode, String.class);
                    }
                    param.setCompatibleOperatingSystemList(compatibleList);
                    return param;
                })
                .collect(Collectors.toList());

        return ResponseBuilder.single(result);
    }
}
