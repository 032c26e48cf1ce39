/*
 * Orders POIs by English name, then by zone code, level and code, so POIs with equal names still
 * get a fixed order.
 */
package com.galvetro.moko;

import com.galvetro.sdk.data.db.realm.Poi;

import java.util.Comparator;

public class PoiNameComparator implements Comparator<Poi> {
    @Override
    public int compare(Poi p1, Poi p2) {
        int x = 0;
        x = p1.getName().getEn().compareTo(p2.getName().getEn());
        if (x != 0) return x;

        x = p1.getZoneCode().compareTo(p2.getZoneCode());
        if (x != 0) return x;

        // The lower level comes first: level 1 against level 3 gives -2.
        x = p1.getLevel() - p2.getLevel();
        if (x != 0) return x;

        return p1.getCode().compareTo(p2.getCode());
    }
}
