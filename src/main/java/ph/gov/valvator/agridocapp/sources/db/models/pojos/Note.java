/*
 * Firestore object for a user note with a title, content, image list and record number, plus
 * creation, update and server-filled timestamps.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import android.text.TextUtils;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;
import java.util.List;

/**
 * Firestore object. Owner fields are set by the user constructor.
 */
public class Note {

    public String title;

    public String content;

    public Date createdAt;

    public Date updatedAt;

    public List<String> images;

    public int record;

    public String owner;

    public String ownerName;

    @ServerTimestamp public Date timestamp;

    public Note() {
    }

    /**
     * The display name is preferred for ownerName. When it is null or empty, the account email is
     * used instead.
     */
    public Note(FirebaseUser user) {
        this.owner = user.getUid();
        ownerName = user.getDisplayName();

        if (TextUtils.isEmpty(ownerName)) {
            ownerName = user.getEmail();
        }
    }
}
