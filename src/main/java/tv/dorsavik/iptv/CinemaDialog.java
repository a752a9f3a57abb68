package tv.dorsavik.iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** An AlertDialog.Builder in the app's dark style: a rounded navy panel with a thin yellow outline. */
public class CinemaDialog extends AlertDialog.Builder {
    public CinemaDialog(Context context) { super(context, android.R.style.Theme_DeviceDefault_Dialog_Alert); }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(shape(getContext()));
        return dialog;
    }

    /** Gives a view the dialogs' dark panel look. */
    public static void panel(View view) {
        view.setBackground(shape(view.getContext()));
    }

    private static GradientDrawable shape(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF0D1B33);
        shape.setCornerRadius(12 * density);
        shape.setStroke(Math.max(1, Math.round(density)), 0xFFFFD600);
        return shape;
    }
}
