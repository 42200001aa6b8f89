// Stand-in for AndroidPdfViewer's PDFView: opens the named asset and reports its page count; draws nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {

        private final String assetName;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        /**
         * Ignored here, as are the two options below.
         */
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        /**
         * Counts the "/Type /Page" objects of the asset and reports them on the main looper.
         */
        public void load() {
            try (InputStream in = getContext().getAssets().open(assetName)) {
                // Counts pages by regex over the raw text instead of parsing as the library does;
                // pages inside compressed object streams are missed, and \b keeps "/Pages" out.
                Matcher matcher = Pattern.compile("/Type\\s*/Page\\b").matcher(new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next());
                int count = 0;
                while (matcher.find()) count++;
                final int pages = count;
                if (onLoadCompleteListener != null) {
                    new Handler(Looper.getMainLooper()).post(() -> onLoadCompleteListener.loadComplete(pages));
                }
            } catch (IOException e) {
                Log.e("PDFView", "Cannot open " + assetName, e);
            }
        }
    }
}
