/*
 * Provides a focusable view that takes soft-keyboard input through SBInputConnection and reports
 * itself as a text editor from its second query onward.
 */
package com.bravilor.sonya;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class SBView extends View {

    /**
     * Cleared by the first onCheckIsTextEditor call and never set again.
     */
    private boolean m_IsFirstRun = true;

    public SBView(Context _Context) {
        super(_Context);
        this.setFocusable(true);
        this.setEnabled(true);
        this.setFocusableInTouchMode(true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Not reported as a text editor on the first query only.
        boolean IsEditor;

        if (m_IsFirstRun) {
            IsEditor = false;
            m_IsFirstRun = false;
        } else {
            IsEditor = true;
        }

        return IsEditor;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo _OutAttrs) {
        // Requests a Done action for the keyboard's action key.
        _OutAttrs.actionId = EditorInfo.IME_ACTION_DONE;

        // Keep the keyboard out of fullscreen and extract-UI modes.
        _OutAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

        // Disable suggestions.
        _OutAttrs.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        // Creates a new connection for each request; false selects BaseInputConnection's
        // non-full-editor mode.
        return new SBInputConnection(this, false);
    }
}
