/*
 * Note rows attached to a Crop, each with a record-type code, title, content, save date and remote
 * identity fields. Static finders load notes by row id, by remoteId or by crop, newest date_saved
 * first. getImages() loads the Image rows whose note column points to this note.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;
import java.util.Map;

@Table(name = "notes")
public class Note extends Model {

	@Column(name = "record") public int record;
	@Column(name = "title") public String title;
	@Column(name = "content") public String content;
	@Column(name = "date_saved") public Date savedOn;
	/**
	 * Declared with cascade on delete.
	 */
	@Column(name = "crop", onDelete = Column.ForeignKeyAction.CASCADE) public Crop crop;

    @Column(name = "remoteId", unique=true) public String remoteId;
    @Column(name = "owner") public String owner;
    @Column(name = "ownerName") public String ownerName;

    /**
     * Not a column, so it is never stored; set it before validation to allow empty content.
     */
    public boolean hasImage = false;

	public Note() {
		super();
	}

	public static Note get(long id) {
		return  (new Select())
                .from(Note.class)
                .where("Id=?", id)
                .executeSingle();
	}

    public static Note get(String remoteId) {
        return  (new Select())
                .from(Note.class)
                .where("remoteId=?", remoteId)
                .executeSingle();
    }

	public static List<Note> getByCrop(Crop crop) {
		// crop must already be saved so that getId() has a value.
		return new Select()
                .from(Note.class)
                .where("crop = ?", crop.getId())
                .orderBy("date_saved desc")
                .execute();
	}

	public static List<Note> getByCropRecord(Crop crop, int recordType) {
		return new Select()
                .from(Note.class)
                .where("crop = ?", crop.getId())
                .and("record = ?", recordType)
                .orderBy("date_saved desc")
                .execute();
	}

	@Override
	protected void constraints() {
		// content must be non-null. Empty content passes only when hasImage is true.
		if (content.isEmpty() && !hasImage) {
            errors.put("content", "Content can't be empty.");
        }
	}

	public Map<String, String> getErrors() {
		return errors;
	}

	public List<Image> getImages() {
		return new Select()
                .from(Image.class)
                .where("note = ?", getId()).execute();
	}
}
