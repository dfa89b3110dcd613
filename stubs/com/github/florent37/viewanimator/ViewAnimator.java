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

    /** one step of the animation: its property animations play together */
    private static class Step {
        final View view;
        final AnimatorSet set = new AnimatorSet();
        final List<Animator> animators = new ArrayList<>();

        Step(View view) {
            this.view = view;
        }
    }

    private final List<Step> steps = new ArrayList<>();
    private AnimationListener.Stop stopListener;

    public static ViewAnimator animate(View view) {
        return new ViewAnimator().thenAnimate(view);
    }

    public ViewAnimator thenAnimate(View view) {
        steps.add(new Step(view));
        return this;
    }

    public ViewAnimator alpha(float... values) {
        return property("alpha", values);
    }

    public ViewAnimator translationY(float... values) {
        return property("translationY", values);
    }

    public ViewAnimator interpolator(TimeInterpolator interpolator) {
        currentStep().set.setInterpolator(interpolator);
        return this;
    }

    public ViewAnimator duration(long duration) {
        currentStep().set.setDuration(duration);
        return this;
    }

    public ViewAnimator startDelay(long startDelay) {
        currentStep().set.setStartDelay(startDelay);
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public void start() {
        List<Animator> sets = new ArrayList<>();
        for (Step step : steps) {
            step.set.playTogether(step.animators);
            sets.add(step.set);
        }
        AnimatorSet sequence = new AnimatorSet();
        sequence.playSequentially(sets);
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

    private Step currentStep() {
        return steps.get(steps.size() - 1);
    }

    private ViewAnimator property(String name, float... values) {
        Step step = currentStep();
        step.animators.add(ObjectAnimator.ofFloat(step.view, name, values));
        return this;
    }
}
