package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevan.android.utils.Localizer;

/**
 * A button that shows the user's coin balance. Its background is the drawable
 * "ralnevan_balance_button", and "ralnevan_balance_button_pressed" while it is pressed.
 */
public abstract class BalanceButton extends TextView {

    /**
     * Ratio of the text size against the button height.
     */
    private static final float TEXT_RATIO = 0.4f;

    public BalanceButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextColor(Color.WHITE);
        setClickable(true);

        StateListDrawable background = new StateListDrawable();
        int pressed = getDrawableId("ralnevan_balance_button_pressed");
        int normal = getDrawableId("ralnevan_balance_button");
        // A drawable not found in the app's package has id 0, and its state is left out; with
        // neither drawable found, the background stays empty.
        if (pressed != 0) {
            background.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(pressed));
        }
        if (normal != 0) {
            // The empty state set matches every state, so it must come after the pressed state,
            // because StateListDrawable uses the first match.
            background.addState(new int[] {}, getResources().getDrawable(normal));
        }
        setBackgroundDrawable(background);

        // Callers copy these right after creation, so the button carries them from the start.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // -1 shows the amount as "-" until a real balance is set.
        setBalance(-1);
    }

    /**
     * Resizes the button in place, keeping the rest of its layout params.
     *
     * @param width width in pixels.
     * @param height height in pixels.
     */
    public void initialize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
        // The text size follows the height: a button 100 px tall gets 40 px text.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, height * TEXT_RATIO);
    }

    /**
     * Fetches the balance again and shows it.
     */
    public abstract void update();

    /**
     * @param balance the balance to show; a negative one shows as unknown.
     */
    protected void setBalance(int balance) {
        String amount = (balance < 0) ? "-" : Integer.toString(balance);
        setText(amount + " " + Localizer.localize("モバコイン"));
    }

    private int getDrawableId(String name) {
        return getResources().getIdentifier(name, "drawable", getContext().getPackageName());
    }
}
