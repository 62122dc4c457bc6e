package com.raltarel.qp.core.domain.mcm;

/**
 * The transitions differ in what shows between items: nothing, the background colour, black, or
 * both media overlapping.
 */
public enum Transition {
    NONE,                   // Cut instantly to next media.
    FADE,                   // Fade-out current media to background color, fade-in next media.
    FADE_THROUGH_BLACK,     // Fade-out current media to black, then fade-in new media.
    CUT_THROUGH_BLACK,      // Abruptly cut to black, wait for fade out duration, then fade-in new media.
    DISSOLVE                // Simultaneously fade-out current media and fade-in new media.
}
