package common;

import android.app.Activity;
import android.os.Bundle;

/** The app's dark activity without a title bar. */
public class ThemedActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(state);
        getWindow().getDecorView().setBackgroundColor(0xff07111f);
    }
}
