// Stand-in for LayoutRipple from the MaterialDesign views library (com.gc.materialdesign),
// written from this app's callers; it is a stand-in because that library is not served here. It
// lays out like a RelativeLayout and draws no ripple.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {
    private int rippleSpeed;

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRippleSpeed(int rippleSpeed) {
        // Never read here, unlike the library's ripple.
        this.rippleSpeed = rippleSpeed;
    }
}
