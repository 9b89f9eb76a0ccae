/*
 * Serves a fixed list of gathering preferences built from a static table of name and default
 * pairs, without asking any cluster.
 */
package com.veldevel.ocp.stats.gather.prefs;

import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

/** The preferences DBMS_STATS.GET_PREFS answers for, with the defaults a cluster starts with. */
@Service
public class PrefsParameterServiceImpl implements PrefsParameterService {

    /**
     * Each row is {name, default}; adding a preference means adding one more row.
     */
    private static final String[][] DEFAULTS = {{"CASCADE", "DBMS_STATS.AUTO_CASCADE"}, {"DEGREE", "1"},
        {"ESTIMATE_PERCENT", "DBMS_STATS.AUTO_SAMPLE_SIZE"}, {"GRANULARITY", "AUTO"},
        {"METHOD_OPT", "FOR ALL COLUMNS SIZE AUTO"}, {"STALE_PERCENT", "10"}};

    @Override
    public List<StatsGatherPrefsParameter> getPrefsParameter() {
        // Builds a new list on each call; value stays null, so callers get only name and default.
        return Arrays.stream(DEFAULTS).map(d -> new StatsGatherPrefsParameter(d[0], null, d[1])).toList();
    }
}
