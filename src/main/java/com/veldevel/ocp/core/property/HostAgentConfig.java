package com.veldevel.ocp.core.property;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** What was put into the agents' config: the SQL collect items (name, sql) and the hosts whose agent took them. */
@Data
public class HostAgentConfig {

    /**
     * Untyped maps, so a missing name or sql key reads as null.
     */
    private List<Map<String, String>> collectItems;
    private List<String> hosts;
}
