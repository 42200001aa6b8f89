// Stand-in for Crashlytics Answers' ContentViewEvent: built and dropped.
package com.crashlytics.android.answers;

public class ContentViewEvent {

    public ContentViewEvent putContentName(String contentName) {
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        return this;
    }
}
