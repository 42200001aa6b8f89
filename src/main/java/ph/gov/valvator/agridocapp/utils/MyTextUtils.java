package ph.gov.valvator.agridocapp.utils;

import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.Spanned;

import java.util.Map;

public class MyTextUtils {

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Shows the error whose key ends the layout's id name (input_text_layout_name → "name"), or
     * clears the layout's error when there is none.
     */
    public static void showError(TextInputLayout layout, Map<String, String> errors) {
        String idName = layout.getResources().getResourceEntryName(layout.getId());
        layout.setError(errors.get(idName.substring(idName.lastIndexOf('_') + 1)));
    }
}
