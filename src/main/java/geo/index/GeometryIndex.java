package geo.index;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.ItemVisitor;

public interface GeometryIndex {

    void insert(final Envelope boundingBox, final Object userObject);

    boolean remove(final Envelope boundingBox, final Object userObject);

    java.util.List query(final Envelope objectEnvelope);

    /**
     * GeometryObjectStore can be passed as itemVisitor to collect visited items into a list.
     */
    void visit(final Envelope bbox, final ItemVisitor itemVisitor);
}
