/*
 * Tests the operating-system endpoints: the list of package operating systems and, for each
 * requested system, the systems compatible with it, read from the compatibility property in the
 * metadb. The second test overwrites that property with unreadable or wrongly shaped values. It
 * restores the original value in finally, because the running context shares the property.
 */
package com.veldevel.ocp.server.softwarepackage;

import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.server.OcpTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;

/** The operating systems of packages and their compatibility, read from the metadb settings. */
class PackageOperatingSystemControllerTest extends OcpTestBase {

    private static final String COMPATIBILITY = "ocp.software.package.operating-systems.compatibility";

    @Autowired
    private PropertyService propertyService;

    /**
     * Sends the systems as repeated operatingSystemList parameters, and the answer holds one entry
     * per requested system in request order.
     */
    private ResultActions compatible(MockHttpSession session, String... operatingSystems) throws Exception {
        return call(session, get("/api/v2/os/compatible-versions").param("operatingSystemList", operatingSystems),
                null);
    }

    @Test
    void listOperatingSystemsAndTheirCompatibleOnes() throws Exception {
        MockHttpSession session = login(saveLocalUser("os").getUsername(), PASSWORD);
        // The expected order is el7, el8, al8.
        call(session, get("/api/v2/os/all"), null).andExpect(jsonPath("$.data", contains("el7", "el8", "al8")));
        // el8 is compatible with itself and al8, and el7 only with itself.
        compatible(session, "el8", "el7").andExpect(jsonPath("$.data[0].packageOperatingSystem").value("el8"))
                .andExpect(jsonPath("$.data[0].compatibleOperatingSystemList", contains("el8", "al8")))
                .andExpect(jsonPath("$.data[1].compatibleOperatingSystemList", contains("el7")));
    }

    @Test
    void compatibilityThatCannotBeReadGivesEmptyLists() throws Exception {
        MockHttpSession session = adminSession();
        // Without operatingSystemList the answer is an empty list.
        call(get("/api/v2/os/compatible-versions")).andExpect(jsonPath("$.data", hasSize(0)));
        PropertyEntity property = propertyService.safeGetByKey(COMPATIBILITY).orElseThrow();
        try {
            // An empty string, text that is not JSON, and a JSON array instead of an object each
            // still give one entry per requested system, each with an empty compatibility list.
            for (String value : new String[] {"", "not json", "[\"el7\"]"}) {
                propertyService.innerUpdateAndRefreshRunningProperty(property.getId(), value);
                compatible(session, "el7", "el8").andExpect(jsonPath("$.data", hasSize(2)))
                        .andExpect(jsonPath("$.data[1].packageOperatingSystem").value("el8"))
                        .andExpect(jsonPath("$.data[*].compatibleOperatingSystemList[*]", hasSize(0)));
            }
            // el7 maps to a string instead of an array, so el7 gets an empty list and el8 keeps
            // al8. The unknown x1 still gets an entry, so the flattened lists hold only al8.
            String el7NotAnArray = "{\"el7\":\"el7\",\"el8\":[\"al8\"]}";
            propertyService.innerUpdateAndRefreshRunningProperty(property.getId(), el7NotAnArray);
            compatible(session, "el7", "el8", "x1").andExpect(jsonPath("$.data", hasSize(3)))
                    .andExpect(jsonPath("$.data[*].compatibleOperatingSystemList[*]", contains("al8")));
        } finally {
            // Restores the value that was read before the changes.
            propertyService.innerUpdateAndRefreshRunningProperty(property.getId(), property.getValue());
        }
    }
}
