package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One boundary point of a Polygon. Deleting the polygon also deletes its points.
 */
@Table(name = "coordinates")
public class Coordinate extends Model {

    @Column(name = "latitude") public double latitude;
    @Column(name = "longitude") public double longitude;
    @Column(name = "polygon", onDelete = Column.ForeignKeyAction.CASCADE) public Polygon polygon;

    public Coordinate() {
        super();
    }

    @Override
    protected void constraints() {

    }
}
