/*
 * Lets polli code name its feedback and poll layouts without importing the application's R.
 */
package com.drabefen.polli;

import com.drabefen.medicinechest.R;

/**
 * Layout resource ids, taken from the application's R.
 */
public final class LayoutIds {
    public static final int activity_feedback = R.layout.activity_feedback;

    public static final int activity_poll = R.layout.activity_poll;
}
