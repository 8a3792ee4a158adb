// Stand-in for com.shobhitpuri.custombuttons:google-signin (GoogleSignInButton): a Google-styled
// button, used by the menu dialog as the "Sign out" button; inflatable from XML.
package com.shobhitpuri.custombuttons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class GoogleSignInButton extends Button {

    public GoogleSignInButton(Context context) {
        this(context, null);
    }

    public GoogleSignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        if (getText() == null || getText().length() == 0) {
            setText("Sign out");
        }
        setBackgroundColor(Color.WHITE);
        setTextColor(Color.DKGRAY);
    }
}
