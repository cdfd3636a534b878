/*
 * Names the messages a progress animation handles: spinning start and stop, value setting, and
 * ticks.
 */
package com.sytetec.nuzad.circleprogress;

enum AnimationMsg {
    START_SPINNING,
    STOP_SPINNING,
    SET_VALUE,
    SET_VALUE_ANIMATED,
    TICK
}
