/*
 * Three display modes for the shown text: text, percent or value.
 */
package com.sytetec.nuzad.circleprogress;

public enum TextMode {
    TEXT,
    PERCENT,
    VALUE
}
