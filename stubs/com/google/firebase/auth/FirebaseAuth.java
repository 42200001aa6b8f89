// Stand-in for Firebase Authentication: holds the signed-in user (none at first); accounts are made from e-mails.
package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /**
     * Signs in the account of this e-mail: its uid is the e-mail with every non-word character
     * made "_", its display name the part before "@". True when the account is new.
     */
    public synchronized boolean signIn(String email) {
        String uid = email.toLowerCase(Locale.ROOT).replaceAll("\\W", "_");
        currentUser = accounts.get(uid);
        if (currentUser != null) return false;
        currentUser = new FirebaseUser(uid, email, email.split("@")[0]);
        accounts.put(uid, currentUser);
        return true;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized void delete(FirebaseUser user) {
        accounts.remove(user.getUid());
        if (currentUser == user) currentUser = null;
    }
}
