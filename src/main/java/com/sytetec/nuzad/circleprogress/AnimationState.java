/*
 * Lists the phases a progress animation passes through, from idle through spinning and its ending
 * to animating.
 */
package com.sytetec.nuzad.circleprogress;

public enum AnimationState {
    IDLE,
    SPINNING,
    END_SPINNING,
    END_SPINNING_START_ANIMATING,
    START_ANIMATING_AFTER_SPINNING,
    ANIMATING
}
