/*
 * Static helpers that recolor a Snackbar the caller already created: danger, info, success and
 * warning give it a red, blue, green or amber background. They change colors only and do not show
 * the Snackbar.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import ph.gov.valvator.agridocapp.R;

public class ColoredSnackbar {
    public static void dangerSnackbar(Snackbar snackbar, Context context) {
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        // Danger and warning also turn the action text white. Info and success leave the action
        // color at the Snackbar default.
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.white));
    }

    public static void infoSnackbar(Snackbar snackbar, Context context) {
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue));
    }

    public static void successSnackbar(Snackbar snackbar, Context context) {
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
    }

    public static void warningSnackbar(Snackbar snackbar, Context context) {
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.amber));
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.white));
    }
}
