/*
 * Builds the recording-settings dialog for one programme and saves every change through DvrStore.
 * It also holds small helpers for pixel sizes, date text, rounded backgrounds and a status
 * snapshot string. options first checks that the programme has not ended and that
 * DvrStore.askExact passes. It then looks for a matching active recording to prefill from and
 * builds the layout. Each click handler changes single-element array state, runs a shared refresh
 * to restyle the controls, and calls save. render hands the recordings screen to DvrScreen.show.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class DvrUi {
    /**
     * Converts a dp value to whole pixels using the screen density, rounding to nearest; at
     * density 2.0 the 22 dp padding becomes 44 px.
     */
    private static int dp(Activity activity, float value){
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private static TextView text(Activity activity, String value, int size, int color){
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Formats an epoch-milliseconds time with the default locale's medium date and short time
     * styles; used for the programme span in the subtitle.
     */
    private static String when(long value){
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(value));
    }

    /**
     * Joins "id:status;" for every recording in list order, so two recordings give something like
     * "a:Scheduled;b:Recording;" and an empty list gives an empty string; a missing field adds
     * empty text through optString.
     */
    static String states(ArrayList<JSONObject> recordings){
        StringBuilder snapshot = new StringBuilder();
        for(JSONObject recording : recordings){
            snapshot.append(recording.optString("id")).append(':').append(recording.optString("status")).append(';');
        }
        return snapshot.toString();
    }

    /**
     * Corner radius is given in dp; a stroke colour of 0 means no border, and any other colour
     * draws a 1 dp border.
     */
    private static GradientDrawable shape(int fill, int stroke, int radius, Activity activity){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, radius));
        if(stroke != 0) drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }

    private static TextView option(Activity activity, String label){
        TextView view = text(activity, label, 15, 0xfff3f7ff);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setClickable(true);
        view.setSingleLine(true);
        return view;
    }

    /**
     * Focus is read from the view when this is called, so it must be rerun whenever focus moves; a
     * focused view gets the lighter fill, and a selected or focused view gets the yellow border
     * instead of the blue-grey one.
     */
    private static void styleOption(Activity activity, TextView view, boolean selected){
        boolean focused = view.hasFocus();
        view.setTextColor(Color.WHITE);
        view.setBackground(shape(focused ? 0xff2c455e : 0xff1b3050,
                selected || focused ? 0xffffd600 : 0xff405d80, 8, activity));
    }

    /**
     * A programme whose end time is at or before now is refused with a message, and nothing is
     * shown at all when DvrStore.askExact returns false.
     */
    public static void options(Activity activity, String channelId, String channelName, String title, long start, long end){
        if(end <= System.currentTimeMillis()){
            new CinemaDialog(activity).setTitle(title)
                    .setMessage("This program has already ended and cannot be recorded live.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        if(!DvrStore.askExact(activity)) return;

        // Takes the first stored recording on the same channel with identical start and end whose
        // status is Scheduled, Starting or Recording; recordings in any other status are ignored,
        // so the dialog then starts from defaults.
        JSONObject existing = null;
        for(JSONObject recording : DvrStore.list(activity)){
            String status = recording.optString("status");
            if(channelId.equals(recording.optString("channelId")) && start == recording.optLong("start")
                    && end == recording.optLong("end") && ("Scheduled".equals(status) || "Starting".equals(status) || "Recording".equals(status))){
                existing = recording;
                break;
            }
        }
        // Single-element arrays let the lambdas below change the settings, since captured locals
        // must be effectively final. With no match the dialog starts as Once, delete immediately,
        // 5 minutes early and 5 late; a match without "before" or "after" also falls back to 5.
        final boolean[] daily = {existing != null && existing.optBoolean("daily")};
        final boolean[] after24 = {existing != null && existing.optBoolean("after24")};
        final int[] beforeMinutes = {existing == null ? 5 : existing.optInt("before", 5)};
        final int[] afterMinutes = {existing == null ? 5 : existing.optInt("after", 5)};
        // Null for a new recording; each save stores the id returned by DvrStore.saveOptions here
        // and passes it to the next call.
        final String[] savedRecordingId = {existing == null ? null : existing.optString("id")};

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity,22),dp(activity,18),dp(activity,22),dp(activity,16));
        root.setBackground(shape(0xff0d1b33, 0xffffd600, 13, activity));

        TextView title_view = text(activity, "●  Recording settings", 23, 0xfff4f7ff);
        title_view.setTypeface(null,Typeface.BOLD);
        root.addView(title_view);
        TextView subtitle = text(activity, title + "  ·  " + channelName + "\n" + when(start) + " – " + when(end), 13, 0xffb9c9dd);
        subtitle.setMaxLines(2);
        LinearLayout.LayoutParams subtitle_params=new LinearLayout.LayoutParams(-1,-2);subtitle_params.topMargin=dp(activity,4);
        root.addView(subtitle,subtitle_params);

        TextView frequency_label = text(activity, "Record", 15, 0xfff3f7ff);
        frequency_label.setTypeface(null,Typeface.BOLD);
        LinearLayout.LayoutParams frequency_label_params=new LinearLayout.LayoutParams(-1,-2);frequency_label_params.topMargin=dp(activity,12);root.addView(frequency_label,frequency_label_params);
        LinearLayout frequency=new LinearLayout(activity);root.addView(frequency,new LinearLayout.LayoutParams(-1,dp(activity,40)));
        TextView once = option(activity,"Once");
        TextView daily_view = option(activity,"Daily");
        // Width 0 with weight 1 splits the row evenly between the two choices; -1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams once_params = new LinearLayout.LayoutParams(0,-1,1);once_params.rightMargin=dp(activity,8);
        frequency.addView(once,once_params);
        frequency.addView(daily_view, new LinearLayout.LayoutParams(0,-1,1));

        TextView cleanup_label = text(activity, "After watching", 15, 0xfff3f7ff);
        cleanup_label.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams cleanup_label_params = new LinearLayout.LayoutParams(-1,-2);
        cleanup_label_params.topMargin = dp(activity,10);
        root.addView(cleanup_label, cleanup_label_params);
        LinearLayout cleanup = new LinearLayout(activity);
        root.addView(cleanup, new LinearLayout.LayoutParams(-1, dp(activity,40)));
        TextView delete_now = option(activity, "Delete immediately");
        TextView delete_24 = option(activity, "Delete after 24 hours");
        LinearLayout.LayoutParams delete_now_params = new LinearLayout.LayoutParams(0, -1, 1);
        delete_now_params.rightMargin = dp(activity,8);
        cleanup.addView(delete_now, delete_now_params);
        cleanup.addView(delete_24, new LinearLayout.LayoutParams(0,-1,1));

        LinearLayout before = new LinearLayout(activity);before.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams before_params=new LinearLayout.LayoutParams(-1,dp(activity,40));before_params.topMargin=dp(activity,10);root.addView(before,before_params);
        TextView before_label = text(activity,"Start early",15,0xfff3f7ff); before_label.setTypeface(null,Typeface.BOLD);
        before.addView(before_label,new LinearLayout.LayoutParams(0,-1,1));
        TextView before_minus = option(activity,"−");
        TextView before_value = option(activity,"5 min");
        TextView before_plus = option(activity,"+");
        // The value label sits between minus and plus but takes neither focus nor clicks, so D-pad
        // focus moves straight from minus to plus.
        before_value.setFocusable(false);before_value.setClickable(false);
        before.addView(before_minus,new LinearLayout.LayoutParams(dp(activity,42),-1));
        before.addView(before_value,new LinearLayout.LayoutParams(dp(activity,77),-1));
        before.addView(before_plus,new LinearLayout.LayoutParams(dp(activity,42),-1));

        LinearLayout after=new LinearLayout(activity);after.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams after_params=new LinearLayout.LayoutParams(-1,dp(activity,40));after_params.topMargin=dp(activity,6);root.addView(after,after_params);
        TextView after_label = text(activity,"End late",15,0xfff3f7ff); after_label.setTypeface(null,Typeface.BOLD);
        after.addView(after_label,new LinearLayout.LayoutParams(0,-1,1));
        TextView after_minus = option(activity,"−");
        TextView after_value = option(activity,"5 min");
        TextView after_plus = option(activity,"+");
        after_value.setFocusable(false);after_value.setClickable(false);
        after.addView(after_minus,new LinearLayout.LayoutParams(dp(activity,42),-1));
        after.addView(after_value,new LinearLayout.LayoutParams(dp(activity,77),-1));
        after.addView(after_plus,new LinearLayout.LayoutParams(dp(activity,42),-1));

        // This text doubles as the save state: the Save button checks whether it starts with
        // "Saved automatically", so that prefix must match the success message set in save.
        TextView saveStatus=text(activity,"Saving…",13,0xffb9c9dd);saveStatus.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams status_params=new LinearLayout.LayoutParams(-1,-2);status_params.topMargin=dp(activity,12);root.addView(saveStatus,status_params);

        // Holders let listeners refer to the refresh action and the dialog before they are
        // assigned further down; they are read only when a listener fires.
        final Runnable[] refresh = new Runnable[1];
        final AlertDialog[] alert = new AlertDialog[1];

        // On failure the exception message, or a fallback text, goes to the status line and a long
        // toast, which leaves the status without the success prefix.
        Runnable save = () -> {
            try {
                savedRecordingId[0] = DvrStore.saveOptions(activity, savedRecordingId[0], channelId, channelName, title, start, end, beforeMinutes[0], afterMinutes[0], daily[0], after24[0]);
                saveStatus.setText("Saved automatically  ·  Select Save or press Back");
            } catch(Exception e){
                String message = e.getMessage() != null ? e.getMessage() : "Could not save recording";
                saveStatus.setText(message);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        };

        TextView save_button = option(activity,"Save");
        LinearLayout.LayoutParams save_button_params = new LinearLayout.LayoutParams(-1,dp(activity,42));
        save_button_params.topMargin=dp(activity,10); root.addView(save_button,save_button_params);
        styleOption(activity,save_button,false);
        save_button.setOnFocusChangeListener((v,f)->styleOption(activity,save_button,false));
        // Retries the save only when the last one did not succeed, then closes the dialog only if
        // the status now reports success; a failed save keeps the dialog open with its error
        // shown.
        save_button.setOnClickListener(v->{
            if(!saveStatus.getText().toString().startsWith("Saved automatically")) save.run();
            if(saveStatus.getText().toString().startsWith("Saved automatically")) alert[0].dismiss();
        });

        // Restyles every control from the current state and focus, then writes the minute counts
        // into their labels.
        refresh[0] = () -> {
            styleOption(activity, once, !daily[0]);
            styleOption(activity, daily_view, daily[0]);
            styleOption(activity, delete_now, !after24[0]);
            styleOption(activity, delete_24, after24[0]);
            styleOption(activity, before_minus, false);
            styleOption(activity, before_value, false);
            styleOption(activity, before_plus, false);
            styleOption(activity, after_minus, false);
            styleOption(activity, after_value, false);
            styleOption(activity, after_plus, false);
            before_value.setText(beforeMinutes[0] + " min");
            after_value.setText(afterMinutes[0] + " min");
        };
        // The two value labels are left out because they never receive focus.
        for(TextView option_view : new TextView[]{once,daily_view,delete_now,delete_24,before_minus,before_plus,after_minus,after_plus})
            option_view.setOnFocusChangeListener((v,f)->refresh[0].run());
        once.setOnClickListener(v->{daily[0]=false;refresh[0].run();save.run();});
        daily_view.setOnClickListener(v->{daily[0]=true;refresh[0].run();save.run();});
        delete_now.setOnClickListener(v->{after24[0]=false;refresh[0].run();save.run();});
        delete_24.setOnClickListener(v->{after24[0]=true;refresh[0].run();save.run();});
        // Minutes are clamped to 0..120: minus at 0 stays 0 and plus at 120 stays 120. Every click
        // updates the state, restyles and saves at once.
        before_minus.setOnClickListener(v->{beforeMinutes[0]=Math.max(0,beforeMinutes[0]-1);refresh[0].run();save.run();});
        before_plus.setOnClickListener(v->{beforeMinutes[0]=Math.min(120,beforeMinutes[0]+1);refresh[0].run();save.run();});
        after_minus.setOnClickListener(v->{afterMinutes[0]=Math.max(0,afterMinutes[0]-1);refresh[0].run();save.run();});
        after_plus.setOnClickListener(v->{afterMinutes[0]=Math.min(120,afterMinutes[0]+1);refresh[0].run();save.run();});

        ScrollView panel = new ScrollView(activity);
        panel.setFillViewport(true);
        panel.addView(root);
        alert[0] = new AlertDialog.Builder(activity).setView(panel).create();
        // Runs once the dialog window exists. A transparent window background lets the rounded
        // panel's corners show, and the width is fixed at 500 dp. An initial save stores the
        // recording as soon as the dialog opens, even if the user only presses Back. Focus then
        // goes to whichever frequency option is selected.
        alert[0].setOnShowListener(dialog->{
            if(alert[0].getWindow()!=null){
                alert[0].getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                alert[0].getWindow().setLayout(dp(activity,500),WindowManager.LayoutParams.WRAP_CONTENT);
            }
            refresh[0].run();
            save.run();
            if(daily[0]) daily_view.requestFocus();else once.requestFocus();
        });
        alert[0].show();
    }

    /**
     * Delegates the recordings screen to DvrScreen.show.
     */
    public static void render(RecordingsActivity screen){
        DvrScreen.show(screen);
    }
}
