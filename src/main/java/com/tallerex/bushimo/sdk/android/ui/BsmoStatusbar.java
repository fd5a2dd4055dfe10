/*
 * Custom view that inflates the bsmo_statusbar layout, looked up by name through Bushimo, and adds
 * it as its only child. Both constructors run the same init, so instances created in code and in
 * XML get the same content.
 */
package com.tallerex.bushimo.sdk.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tallerex.bushimo.sdk.android.api.Bushimo;

public class BsmoStatusbar extends FrameLayout {

    public BsmoStatusbar(Context context) {
        super(context);
        this.init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent the inflated root's layout params are dropped, and addView gives it
        // FrameLayout defaults.
        View view = inflater.inflate(Bushimo.getSharedInstance().getResourceId(0, "layout", "bsmo_statusbar"), null);

        this.addView(view);
    }

    public BsmoStatusbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init(context);
    }
}
