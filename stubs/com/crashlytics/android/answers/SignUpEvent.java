// Stand-in for Crashlytics Answers' SignUpEvent: built and dropped.
package com.crashlytics.android.answers;

public class SignUpEvent {

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }

    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
