// Stand-in for Crashlytics Answers analytics: events are accepted and dropped.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logContentView(ContentViewEvent event) {
    }
}
