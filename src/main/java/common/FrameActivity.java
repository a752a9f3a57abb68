package common;

import android.os.Bundle;
import android.widget.FrameLayout;

/** An activity whose content is the root FrameLayout. */
public class FrameActivity extends ThemedActivity {
    public FrameLayout root;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff07111f);
        setContentView(root);
    }
}
