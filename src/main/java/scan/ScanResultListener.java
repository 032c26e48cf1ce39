package scan;

import java.util.List;

/**
 * Scan result listener.
 */
public interface ScanResultListener {
    /**
     * Receives a location fix.
     *
     * @param coords location fix
     */
    void onResult(LocationFix coords);

    /**
     * Receives a list of names.
     *
     * @param names names
     */
    void onNamesResult(List<String> names);
}
