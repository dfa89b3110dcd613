/*
 * Stand-in for the ViewAnimator library, which no registry here serves: a small working
 * replacement on Android's own animators, with only the members that this app calls.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps play one after another; the property animations of a step play together, with that
 * step's duration, interpolator and start delay.
 */
public class ViewAnimator {

    private final List<AnimatorSet> steps = new ArrayList<>();
    private final List<List<Animator>> stepAnimators = new ArrayList<>();
    private final List<View> stepViews = new ArrayList<>();
    private AnimationListener.Stop stopListener;

    public static ViewAnimator animate(View view) {
        return new ViewAnimator().thenAnimate(view);
    }

    public ViewAnimator thenAnimate(View view) {
        steps.add(new AnimatorSet());
        stepAnimators.add(new ArrayList<Animator>());
        stepViews.add(view);
        return this;
    }

    public ViewAnimator alpha(float... values) {
        return property("alpha", values);
    }

    public ViewAnimator translationY(float... values) {
        return property("translationY", values);
    }

    public ViewAnimator interpolator(TimeInterpolator interpolator) {
        currentStep().setInterpolator(interpolator);
        return this;
    }

    public ViewAnimator duration(long duration) {
        currentStep().setDuration(duration);
        return this;
    }

    public ViewAnimator startDelay(long startDelay) {
        currentStep().setStartDelay(startDelay);
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public void start() {
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).playTogether(stepAnimators.get(i));
        }
        AnimatorSet sequence = new AnimatorSet();
        sequence.playSequentially(new ArrayList<Animator>(steps));
        sequence.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) {
                    stopListener.onStop();
                }
            }
        });
        sequence.start();
    }

    private AnimatorSet currentStep() {
        return steps.get(steps.size() - 1);
    }

    private ViewAnimator property(String name, float... values) {
        int last = steps.size() - 1;
        stepAnimators.get(last).add(ObjectAnimator.ofFloat(stepViews.get(last), name, values));
        return this;
    }
}
