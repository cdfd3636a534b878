/*
 * Callback that is handed the new AnimationState when a progress animation changes phase.
 */
package com.sytetec.nuzad.circleprogress;

public interface AnimationStateChangedListener {
    void onAnimationStateChanged(AnimationState animationState);
}
