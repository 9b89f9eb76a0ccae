package com.veldevel.ocp.stats.gather.prefs;

import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;

import java.util.List;

/** The gathering preferences a cluster knows, with their defaults. */
public interface PrefsParameterService {

    /**
     * One entry for each known preference, carrying its default value.
     */
    List<StatsGatherPrefsParameter> getPrefsParameter();
}
