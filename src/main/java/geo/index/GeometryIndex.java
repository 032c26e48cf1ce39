package geo.index;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.ItemVisitor;

public interface GeometryIndex {

    void insert(final Envelope boundingBox_, final Object userObject_);

    boolean remove(final Envelope boundingBox_, final Object userObject_);

    java.util.List query(final Envelope objectEnvelope_);

    /**
     * GeometryObjectStore can be passed as itemVisitor_ to collect visited items into a list.
     */
    void visit(final Envelope bbox_, final ItemVisitor itemVisitor_);
}
