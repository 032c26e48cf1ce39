/*
 * Receives availability changes, single fixes that can be null, and batches of fixes.
 */
package scan;

import java.util.List;

public interface PositionListener {
    void onAvailabilityChanged(boolean isAvailable);
    void onLocationChanged(LocationFix location);
    void onLocationsChanged(List<LocationFix> list);
}
