/*
 * Keeps the local user profile as an ActiveAndroid row and stores its picture as a JPEG on disk.
 * getFolderLocation picks the base folder from shared preferences, setImage writes the bitmap
 * under it and records a relative path in image, and getImageUri joins the two back into a full
 * path. Both calls must see the same preference value for the path to match the file.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ph.gov.valvator.agridocapp.R;

@Table(name = "user")
public class User extends Model {

    @Column(name = "remoteId", unique = true)
    public String remoteId;

    @Column(name = "name")
    public String name;

    @Column(name = "image")
    public String image;

    @Column(name = "birthdate")
    public Date birthdate;

    @Column(name = "gender")
    public String gender;

    @Column(name = "spouse")
    public String spouse;

    @Column(name = "children")
    public String children;

    private final String IMAGE_DIR = "saved_images";

    private final String FILE_EXT = ".jpg";

    /**
     * A stored preference value is used as is. The value "default", which is also the fallback
     * when nothing is stored, is replaced by the app's external files directory. If that lookup
     * throws a NullPointerException, the literal "default" is returned.
     */
    private String getFolderLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_settings_key), Context.MODE_PRIVATE);
        String path = prefs.getString(context.getString(R.string.preference_settings_database_name), "default");

        if (path.equals("default")) {
            try {
                path = context.getExternalFilesDir(null).getAbsolutePath();
            } catch (NullPointerException e) {
                return path;
            }
        }
        return path;
    }

    public static User getUser() {
        return new Select().from(User.class).executeSingle();
    }

    @Override
    protected void constraints() {

    }

    public String getImageUri(Context context) {
        String path = getFolderLocation(context);
        return path + File.separator + image;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * Returns false when the folder cannot be created, compression fails or writing throws. The
     * image field is updated only after a successful write, and the row is not saved here.
     */
    public boolean setImage(Context context, Bitmap bitmap) {
        File dir = new File(getFolderLocation(context) + File.separator + File.separator + IMAGE_DIR);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }

        File file = new File(dir.getPath() + File.separator + "profile" + FILE_EXT);

        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) return false;
            fileOutputStream.flush();

        } catch (IOException e) {
            return false;
        }

        image = IMAGE_DIR + File.separator + "profile" + FILE_EXT;
        return true;
    }
}
