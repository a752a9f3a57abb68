/*
 * Converts dp to pixels by display density, rounded: 12 dp at density 2.0 gives 24 px.
 */
package common;

import android.content.Context;

public final class Dimens {
    public static int dp(Context ctx, float value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }
}
