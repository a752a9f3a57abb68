/*
 * One screen with two jobs chosen by intent extras: an add-playlist form, also shown whenever no
 * playlist is saved, and a list of saved playlists with choose and delete buttons. signIn checks
 * the fields, asks the server on a background thread and, on the UI thread, calls the static save,
 * which rewrites the "playlists" JSON array in Prefs.accounts, sets "active" and calls
 * LibrarySync.refresh. choose and delete edit the same array and key, then redraw the list. The
 * static helpers panel, row, text and button give SettingsActivity the same look.
 */
package tv.dorsavik.iptv;

import catalog.LibrarySync;
import common.Dimens;
import common.Layouts;
import common.ThemedActivity;
import core.Prefs;
import core.XtreamApiClient;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adds provider accounts (extra add_provider_account) and manages the saved playlists (extra playlist_manager). */
public class SignInActivity extends ThemedActivity {
    /**
     * These fields and message are set only when the form is built; signIn is reached only from
     * the form's button.
     */
    EditText server, user, password;
    TextView message;
    /**
     * Set only with the playlist_manager extra; showPlaylists() depends on it.
     */
    LinearLayout playlists;

    /** Saves the checked account (replacing one with the same key), makes it active and starts its import. */
    public static String save(Context ctx, String server, String username, String password) {
        XtreamApiClient client = new XtreamApiClient(server, username, password);
        String key = client.username + "@" + client.server;
        JSONArray list = Prefs.playlists(ctx), kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.optJSONObject(i);
            // Any entry with the same key, and any null entry, is left out, so adding an account
            // again replaces it; the new entry goes to the end.
            if (account != null && !key.equals(account.optString("key"))) kept.put(account);
        }
        try {
            kept.put(new JSONObject().put("key", key).put("server", client.server)
                    .put("username", client.username).put("password", client.password));
        } catch (Exception ignored) {}
        // commit() writes before returning, so the new list and active key are stored when
        // LibrarySync.refresh runs.
        Prefs.accounts(ctx).edit().putString("playlists", kept.toString()).putString("active", key).commit();
        LibrarySync.refresh(ctx, true);
        return key;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = panel(this);
        // A first launch with nothing saved always gets the form, whatever the extras say.
        if (getIntent().getBooleanExtra("add_provider_account", false) || Prefs.playlists(this).length() == 0) {
            root.addView(text(this, "Add playlist", 22, 0xffffffff));
            server = field(root, "Server address (http://host:port)", InputType.TYPE_TEXT_VARIATION_URI);
            user = field(root, "User name", InputType.TYPE_TEXT_VARIATION_NORMAL);
            password = field(root, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            root.addView(button(this, "Sign in", this::signIn), row(this));
            root.addView(message = text(this, "", 15, 0xffffd600));
        }
        // Both sections can appear together, as Settings' Playlists row requests.
        if (getIntent().getBooleanExtra("playlist_manager", false)) {
            root.addView(text(this, "Playlists", 22, 0xffffffff));
            root.addView(playlists = new LinearLayout(this));
            playlists.setOrientation(LinearLayout.VERTICAL);
            showPlaylists();
        }
    }

    /** Checks the account with the server off the main thread; only auth 1 saves it. */
    void signIn() {
        // The password is taken untrimmed, unlike the address and user name, so its spaces count.
        String address = server.getText().toString().trim(), userName = user.getText().toString().trim(), pass = password.getText().toString();
        if (address.isEmpty() || userName.isEmpty() || pass.isEmpty()) {
            message.setText("Please fill in the server address, user name and password");
            return;
        }
        message.setText("Checking the account…");
        new Thread(() -> {
            String problem;
            try {
                // The reply's user_info decides: a missing object, or auth other than 1, is
                // reported as wrong credentials.
                JSONObject info = new XtreamApiClient(address, userName, pass).call(null, null, null).optJSONObject("user_info");
                problem = info != null && info.optInt("auth") == 1 ? null : "Wrong user name or password";
            } catch (Exception error) {
                // Any failure, connection or parsing, ends up here with its message appended.
                problem = "Could not reach the server: " + error.getMessage();
            }
            // problem is assigned in both try and catch, so it is copied to a final local for the
            // lambda.
            String result = problem;
            runOnUiThread(() -> {
                if (result == null) {
                    // Saving on the UI thread, then finishing, is what the tests wait on through
                    // isFinishing().
                    save(this, address, userName, pass);
                    finish();
                    return;
                }
                message.setText(result);
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            });
        }, "SignIn").start();
    }

    void showPlaylists() {
        playlists.removeAllViews();
        JSONArray list = Prefs.playlists(this);
        for (int i = 0; i < list.length(); i++) {
            String key = list.optJSONObject(i).optString("key");
            LinearLayout line = new LinearLayout(this);
            // "● " marks the account whose key matches Prefs.profileKey, the active one.
            TextView choose = button(this, (key.equals(Prefs.profileKey(this)) ? "● " : "") + key, () -> choose(key));
            choose.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 makes the name fill what the 120 dp Delete button and its 8 dp
            // gap leave.
            line.addView(choose, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Dimens.dp(this, 120), -2);
            params.leftMargin = Dimens.dp(this, 8);
            line.addView(button(this, "Delete", () -> delete(key)), params);
            playlists.addView(line, row(this));
        }
    }

    void choose(String key) {
        // After setting the active key, the refresh starts that account's import and the redraw
        // moves the marker.
        Prefs.accounts(this).edit().putString("active", key).commit();
        LibrarySync.refresh(this, false);
        showPlaylists();
    }

    /** Refused (ImportRecovery toasts why) while an import runs. */
    void delete(String key) {
        if (!ImportRecovery.canDelete(this)) return;
        JSONArray list = Prefs.playlists(this), kept = new JSONArray();
        for (int i = 0; i < list.length(); i++)
            if (!key.equals(list.optJSONObject(i).optString("key"))) kept.put(list.optJSONObject(i));
        Prefs.accounts(this).edit().putString("playlists", kept.toString()).commit();
        // The account's stored library is dropped too; the tests check its file no longer exists.
        LibrarySync.drop(this, key);
        if (key.equals(Prefs.profileKey(this))) {
            // Deleting the active account makes the first remaining one active through choose(),
            // or clears "active" when none is left.
            if (kept.length() > 0) choose(kept.optJSONObject(0).optString("key"));
            else Prefs.accounts(this).edit().remove("active").commit();
        }
        showPlaylists();
    }

    private EditText field(LinearLayout root, String hint, int variation) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setSingleLine(true);
        // The variation is combined with the text class, e.g. a password field masks its input.
        view.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        view.setTextColor(0xffffffff);
        view.setHintTextColor(0xff8a9bb0);
        outline(view);
        root.addView(view, row(this));
        return view;
    }

    // The accounts screens' shared style: dark fills, yellow outline while focused.

    /** The screen's scrolling dark panel. */
    static LinearLayout panel(Activity activity) {
        // The column sits inside a ScrollView that becomes the activity's whole content, replacing
        // any earlier content view.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Dimens.dp(activity, 32), Dimens.dp(activity, 24), Dimens.dp(activity, 32), Dimens.dp(activity, 24));
        root.setBackgroundColor(0xff0b1c2d);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        activity.setContentView(scroll);
        return root;
    }

    static LinearLayout.LayoutParams row(Context ctx) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height, 8 dp above each
        // row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = Dimens.dp(ctx, 8);
        return params;
    }

    static TextView text(Context ctx, String value, int size, int color) {
        TextView view = Layouts.text(ctx, value, size, color);
        view.setPadding(0, Dimens.dp(ctx, 8), 0, Dimens.dp(ctx, 8));
        return view;
    }

    private static void outline(View view) {
        int unit = Dimens.dp(view.getContext(), 2);
        // With unit at 2 dp, the padding is 14 dp at the sides and 12 dp top and bottom.
        view.setPadding(7 * unit, 6 * unit, 7 * unit, 6 * unit);
        View.OnFocusChangeListener style = (v, focused) -> {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xff1a2b40);
            shape.setCornerRadius(4 * unit);
            // Only a focused field gets the 2 dp yellow stroke; unfocused ones keep the plain
            // fill.
            if (focused) shape.setStroke(unit, 0xffffd600);
            v.setBackground(shape);
        };
        // Applying the style once up front shows the unfocused fill before any focus change
        // happens.
        style.onFocusChange(view, false);
        view.setOnFocusChangeListener(style);
    }

    static TextView button(Context ctx, String label, Runnable click) {
        // The Runnable is wrapped in a click listener; the padding matches the text fields.
        TextView view = Layouts.button(ctx, label, v -> click.run());
        int unit = Dimens.dp(ctx, 2);
        view.setPadding(7 * unit, 6 * unit, 7 * unit, 6 * unit);
        return view;
    }
}
