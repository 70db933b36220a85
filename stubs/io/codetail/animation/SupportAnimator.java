package io.codetail.animation;

import android.animation.Animator;
import android.view.animation.Interpolator;

/** Stand-in for the circular-reveal backport's animator: hands on to the framework's Animator. */
public class SupportAnimator {
    private final Animator animator;

    SupportAnimator(Animator animator) {
        this.animator = animator;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }
}
