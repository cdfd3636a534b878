/*
 * Chooses which ends of a bar get a line: none, start, end or both.
 */
package com.sytetec.nuzad.circleprogress;

public enum BarStartEndLine {
    NONE,
    START,
    END,
    BOTH
}
