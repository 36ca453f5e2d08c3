/*
 * Stand-in for FancyButton (mehdi.sakout.fancybuttons), which no reachable registry serves: a
 * plain button showing its android:text, with a background colour and another colour while it
 * is pressed or focused. Only the members that the app calls.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button, unlike the real FancyButton, which extends LinearLayout.
 */
public class FancyButton extends Button {

    private int backgroundColor = Color.rgb(117, 117, 117);
    private int focusBackgroundColor = Color.rgb(66, 66, 66);

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        updateBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(focusBackgroundColor));
        states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(focusBackgroundColor));
        states.addState(new int[]{}, new ColorDrawable(backgroundColor));
        setBackground(states);
    }
}
