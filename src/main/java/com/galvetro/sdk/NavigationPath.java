package com.galvetro.sdk;

import java.util.List;

/**
 * One stretch of a route that stays in one zone and level. lnglats is flat: longitude, latitude,
 * longitude, latitude, ... usedConveyorType is the conveyor taken to reach this stretch ("" when
 * none).
 */
public class NavigationPath {
    public final String zone;
    public final int level;
    public final double[] lnglats;
    public final String usedConveyorType;

    /**
     * Copies lnglats, so the caller may reuse its list. The boolean argument is not kept.
     */
    public NavigationPath(String zone, int level, List<Double> lnglats, boolean unused, String usedConveyorType) {
        this.zone = zone;
        this.level = level;
        this.lnglats = new double[lnglats.size()];
        for (int i = 0; i < lnglats.size(); i++) {
            this.lnglats[i] = lnglats.get(i);
        }
        this.usedConveyorType = usedConveyorType;
    }
}
