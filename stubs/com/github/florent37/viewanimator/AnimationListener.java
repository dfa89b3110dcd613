/*
 * Stand-in for the ViewAnimator library, which no registry here serves: only what this app calls.
 */
package com.github.florent37.viewanimator;

public interface AnimationListener {

    /** called once, when the last step of an animation has ended */
    interface Stop {
        void onStop();
    }
}
