package com.fensatra.t1fx.orders;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The host has no soft keyboard: DocAddAdapter.focusNumberField retries until the keyboard takes
 * the text (isAcceptingText), which never happens under Robolectric, so a scanned line would retry
 * for ever. On a device the keyboard takes it; this shadow says so.
 */
@Implements(InputMethodManager.class)
public class KeyboardShown extends ShadowInputMethodManager {
    @Implementation
    protected boolean isAcceptingText() {
        return true;
    }
}
