package tv.dorsavik.iptv;

import common.Dimens;
import core.ScreenHost;
import core.XtreamApiClient;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/** Shows the provider account's activation state on the home bar; it gates nothing. */
public final class ActivationGate {
    /** When the account is not active or expired, a notice joins the actions first and opens the playlist manager. */
    public static void attachHome(LinearLayout actions, ArrayList<View> focusable) {
        Context ctx = actions.getContext();
        XtreamApiClient client = XtreamApiClient.from(ctx);
        if (client == null) return;
        new Thread(() -> {
            String notice;
            try {
                notice = notice(client.call(null, null, null).optJSONObject("user_info"), System.currentTimeMillis());
            } catch (Exception unreachable) {
                return;
            }
            if (notice != null) new Handler(Looper.getMainLooper()).post(() -> add(actions, focusable, notice));
        }, "ActivationGate").start();
    }

    /** exp_date is in epoch seconds; absent or 0 never expires. */
    static String notice(JSONObject info, long now) {
        if (info == null) return null;
        long expires = info.optLong("exp_date", 0);
        if (expires > 0 && expires * 1000 < now) return "Subscription expired";
        return "Active".equalsIgnoreCase(info.optString("status")) ? null : "Account not active";
    }

    /** Left of the other actions, in the bar's order too; a header built again meanwhile takes none. */
    private static void add(LinearLayout actions, ArrayList<View> focusable, String notice) {
        Context ctx = actions.getContext();
        if (actions.getParent() == null) return;
        TextView view = SignInActivity.button(ctx, notice, () -> ctx.startActivity(new Intent(ctx, SignInActivity.class)
                .putExtra("add_provider_account", true).putExtra("playlist_manager", true)));
        view.setTextSize(13f);
        view.setTextColor(0xffffd600);
        view.setPadding(Dimens.dp(ctx, 10), 0, Dimens.dp(ctx, 10), 0);
        actions.addView(view, 0, new LinearLayout.LayoutParams(-2, -1));
        focusable.add(focusable.indexOf(actions.getChildAt(1)), view);
        ((ScreenHost) ctx).chain(focusable);
    }
}
