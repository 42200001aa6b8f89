/*
 * Image rows link a JPEG file on disk, or a remote address, to a Note, and can be passed as
 * Parcelables. setImage() writes a Bitmap into a saved_images folder under a base location taken
 * from shared preferences and records the path. getImageBitmap() decodes that file again, and
 * deleteImage() removes both the file and the row. The note column is declared with cascade on
 * delete.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ph.gov.valvator.agridocapp.R;

@Table(name = "images")
public class Image extends Model implements Parcelable {

	/**
	 * An absolute local path, or a string containing "http" that deleteImage leaves on disk
	 * untouched.
	 */
	@Column(name = "image_uri") public String imageUri;
	@Column(name = "created_on") public Date createdOn;
	@Column(name = "note", onDelete = Column.ForeignKeyAction.CASCADE) public Note note;

    @Column(name = "image_name") public String imageName;

	private final String IMAGE_DIR = "saved_images";
	private final String NOTE_SUFFIX = "_note";
	private final String FILE_EXT = ".jpg";
	private final String DATE_TIME_FORMAT = "yyyyMMddHHmmssSSS";

	public Image(){
		super();
		createdOn = new Date(System.currentTimeMillis());
	}

	protected Image(Parcel in) {
		// this() stamps createdOn, which is then overwritten from the parcel. note is reloaded
		// from the database by id.
		this();
		mId = in.readLong();
		imageUri = in.readString();
		createdOn = new Date(in.readLong());
		note = Note.get(in.readLong());
	}

	private String getFolderLocation(Context ctx) {
		SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.preference_settings_key), Context.MODE_PRIVATE);
		String databaseName = sharedPref.getString(ctx.getString(R.string.preference_settings_database_name), "default");

		// "default" is both the fallback when the preference is missing and the marker for the
		// app's external files dir. Any other stored value is used directly as the base folder
		// path.
		if (databaseName.equals("default")) {
			return ctx.getExternalFilesDir(null).getAbsolutePath();
		}
		return databaseName;
	}

	@Override
	protected void constraints() {}

	public void deleteImage() {

		// Only paths without "http" are deleted as files; the row is deleted in both cases.
		if (!imageUri.contains("http")) {
			new File(imageUri).delete();
		}
		delete();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Bitmap getImageBitmap() {
		FileInputStream in;
		Bitmap bitmap = null;

		// Returns null if the file cannot be opened or cannot be decoded.
		try {
			in = new FileInputStream(imageUri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public String getImageUri() {
		return imageUri;
	}

	public boolean setImage(Context ctx, Bitmap bitmap) {

        File folder = new File(getFolderLocation(ctx) + File.separator + File.separator + IMAGE_DIR);

		boolean success = true;
		if (!folder.exists()) {
			success = folder.mkdirs();
		}

		if (success) {

			// The name is the 17-digit createdOn timestamp followed by "_note.jpg". Two Images
			// created in the same millisecond get the same file name.
			String fileName = new SimpleDateFormat(DATE_TIME_FORMAT)
                    .format(createdOn)
                    + NOTE_SUFFIX
                    + FILE_EXT;

			File imageFile = new File(folder.getPath()
                    + File.separator
                    + fileName);


			try (FileOutputStream out = new FileOutputStream(imageFile)) {
				// JPEG at quality 90. A failed compress or IOException returns false before
				// imageUri and imageName change.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return false;
				out.flush();
			} catch (IOException e) {
				return false;
			}

			// Set only after a successful write. The model is not saved here; the caller must save
			// it.
			imageUri = imageFile.getAbsolutePath();
            imageName = fileName;
		} else {
			return false;
		}

		return true;
	}

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(imageUri);
		dest.writeLong(createdOn.getTime());
		// note and createdOn must be non-null here.
		dest.writeLong(note.getId());
	}

	public static final Creator<Image> CREATOR = new Creator<Image>() {
		@Override
		public Image createFromParcel(Parcel in) {
			return new Image(in);
		}

		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
