/*
 * Placement choices for a unit label: above, below, or at one of four corners.
 */
package com.sytetec.nuzad.circleprogress;

public enum UnitPosition {
    TOP,
    BOTTOM,
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM
}
