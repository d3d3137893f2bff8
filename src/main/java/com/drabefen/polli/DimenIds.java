/*
 * Lets polli code reach two chat dimensions without importing the application's R.
 */
package com.drabefen.polli;

import com.drabefen.medicinechest.R;

/**
 * Dimension resource ids, taken from the application's R.
 */
public final class DimenIds {
    public static final int margin_chat = R.dimen.margin_chat;

    public static final int padding_chat = R.dimen.padding_chat;
}
