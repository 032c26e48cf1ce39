package geo.index;

import org.locationtech.jts.index.ItemVisitor;

/**
 * Visitor that collects every visited item into a list.
 */
public class GeometryObjectStore implements ItemVisitor {

    private java.util.ArrayList objects = new java.util.ArrayList();

    @Override
    public void visitItem(final Object item) {
        this.objects.add(item);
    }

    /**
     * @return a java.util.ArrayList containing the visited items.
     */
    public java.util.ArrayList getObjects() {
        // Returns the live list, not a copy: caller changes show in the store, and later visits
        // append to it.
        return this.objects;
    }
}
