package io.codetail.animation;

import android.view.View;

/** Stand-in for the circular-reveal backport: hands on to the framework's ViewAnimationUtils. */
public class ViewAnimationUtils {
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
