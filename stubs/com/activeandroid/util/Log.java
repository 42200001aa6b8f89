// Small replacement of ActiveAndroid's Log: debug messages under the tag "ActiveAndroid".
package com.activeandroid.util;

public final class Log {
    public static void d(String msg) {
        android.util.Log.d("ActiveAndroid", msg);
    }
}
