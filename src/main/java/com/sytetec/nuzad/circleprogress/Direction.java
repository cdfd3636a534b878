/*
 * Rotation direction choices: clockwise or counter-clockwise.
 */
package com.sytetec.nuzad.circleprogress;

public enum Direction {
    CW,
    CCW
}
