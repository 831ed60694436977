/*
 * Stand-in for the custom Google sign-in button (not served by any registry here): a plain Button
 * that a layout inflates; the layout gives its word.
 */
package com.shobhitpuri.custombuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GoogleSignInButton extends Button {
    public GoogleSignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
