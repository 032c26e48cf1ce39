package com.galvetro.sdk;

import java.util.Map;

public class ArNavigationConfiguration {
    public double sparsityDistanceMeter = 2;
    public double reachDestinationThresholdMeter = 8;

    /**
     * A null map yields the defaults: 2 m sparsity and an 8 m reach threshold.
     */
    public static ArNavigationConfiguration createFromMapObject(Map<String, Object> config) {
        ArNavigationConfiguration cfg = new ArNavigationConfiguration();
        if (config == null) return cfg;

        cfg.sparsityDistanceMeter = parseDouble(config.get("sparsity_dist_meter"), cfg.sparsityDistanceMeter);
        cfg.reachDestinationThresholdMeter = parseDouble(config.get("reach_destination_threshold_meter"), cfg.reachDestinationThresholdMeter);

        return cfg;
    }

    private static double parseDouble(Object input, double def) {
        if (input == null) return def;
        // Any boxed number passes, whole numbers (Integer, Long) too. A String fails the cast and
        // falls back to def.
        try {
            return ((Number)input).doubleValue();
        } catch (Exception ex) {
            return def;
        }
    }
}
