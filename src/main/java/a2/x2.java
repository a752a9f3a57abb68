package a2;

import android.os.Bundle;
import android.widget.FrameLayout;

import common.ThemedActivity;

/** An activity whose content is the root FrameLayout b. */
public class x2 extends ThemedActivity {
    public FrameLayout b;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        b = new FrameLayout(this);
        b.setBackgroundColor(0xff07111f);
        setContentView(b);
    }
}
