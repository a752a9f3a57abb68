/*
 * Shows the app's settings as a list of button rows on the shared accounts panel, each label
 * carrying the setting's current state, and rebuilds that list on every resume and after every
 * save so the labels stay current. The category rows open FolderVisibilityActivity for one type,
 * and Playlists reopens SignInActivity with both of its extras. The PIN and the update server are
 * edited in a dialog holding one EditText; Save passes the trimmed text to a callback that checks
 * it and then stores or removes the key in "app_settings".
 */
package tv.dorsavik.iptv;

import common.ThemedActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

/** The app's settings, kept in the SharedPreferences "app_settings". */
public class SettingsActivity extends ThemedActivity {
    /**
     * The panel's inner column, created in onCreate; show() empties and refills it, so it must
     * exist before onResume runs.
     */
    private LinearLayout rows;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // No rows are added here, because onResume follows and calls show().
        rows = SignInActivity.panel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on each resume refreshes the labels after a child screen, such as Playlists
        // or the category screens, returns.
        show();
    }

    private SharedPreferences settings() {
        return getSharedPreferences("app_settings", MODE_PRIVATE);
    }

    private void show() {
        // Clearing first keeps rows from doubling, since show() runs on every resume and every
        // save.
        rows.removeAllViews();
        rows.addView(SignInActivity.text(this, "Settings", 22, 0xffffffff));
        row("Movies categories", "", () -> categories("vod"));
        row("Series categories", "", () -> categories("series"));
        row("Live TV categories", "", () -> categories("live"));
        // The label only tells whether a PIN exists, never its digits.
        row("Parental PIN", settings().getString("parental_pin", "").isEmpty() ? "Off" : "On", this::pin);
        row("Update server", settings().getString("update_server", "Not set"), this::updateServer);
        row("Playlists", "", () -> startActivity(new Intent(this, SignInActivity.class)
                .putExtra("add_provider_account", true).putExtra("playlist_manager", true)));
    }

    private void categories(String type) {
        startActivity(new Intent(this, FolderVisibilityActivity.class).putExtra("type", type));
    }

    /** While a PIN is set, the current one is asked first. */
    private void pin() {
        String current = settings().getString("parental_pin", "");
        if (current.isEmpty()) newPin();
        else ask("Current PIN", input(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, ""), value -> {
            // The entry is trimmed by ask() before this comparison; a mismatch only toasts and
            // goes no further.
            if (current.equals(value)) newPin();
            else Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
        });
    }

    /** Sets or changes a 4-digit PIN; an empty one clears it. */
    private void newPin() {
        EditText input = input(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "");
        // The filter caps typing at 4 characters, and the regex below still demands exactly four
        // digits, so "123" is refused while an empty entry clears the PIN.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        ask("Parental PIN (4 digits, empty = none)", input, value -> {
            if (!value.isEmpty() && !value.matches("[0-9]{4}"))
                Toast.makeText(this, "The PIN has 4 digits", Toast.LENGTH_LONG).show();
            else save("parental_pin", value);
        });
    }

    private void updateServer() {
        EditText input = input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, settings().getString("update_server", ""));
        ask("Update server", input, value -> save("update_server", value.replaceAll("/+$", "")));
    }

    /** An empty value removes the setting. */
    private void save(String key, String value) {
        // apply() updates the in-memory preferences at once, so the show() below already reads the
        // new value.
        if (value.isEmpty()) settings().edit().remove(key).apply();
        else settings().edit().putString(key, value).apply();
        show();
    }

    private void ask(String title, EditText input, Consumer<String> then) {
        // Cancel has no listener and only dismisses; the input is read only when Save is pressed.
        new CinemaDialog(this).setTitle(title).setView(input).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> then.accept(input.getText().toString().trim())).show();
    }

    private EditText input(int type, String value) {
        EditText input = new EditText(this);
        input.setInputType(type);
        input.setSingleLine(true);
        input.setText(value);
        input.setTextColor(0xffffffff);
        return input;
    }

    private void row(String label, String value, Runnable click) {
        // A value joins the label, e.g. "Parental PIN   ·   On"; an empty value leaves the label
        // alone.
        TextView view = SignInActivity.button(this, value.isEmpty() ? label : label + "   ·   " + value, click);
        view.setGravity(Gravity.CENTER_VERTICAL);
        rows.addView(view, SignInActivity.row(this));
    }
}
