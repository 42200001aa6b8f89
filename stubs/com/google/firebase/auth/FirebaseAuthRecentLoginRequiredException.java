// Stand-in for Firebase Authentication's error when an account change needs a fresh sign-in.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends Exception {
}
