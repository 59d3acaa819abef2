/*
 * Adapts the soft keyboard to a view with no real text buffer. A single-character backspace is
 * also sent as DEL key down and up events, and the text queries report blank content instead of
 * real text.
 */
package com.bravilor.sonya;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

public class SBInputConnection extends BaseInputConnection {

    private final KeyEvent m_DelKeyDownEvent;
    private final KeyEvent m_DelKeyUpEvent;

    public SBInputConnection(View _TargetView, boolean _IsFullEditor) {
        super(_TargetView, _IsFullEditor);
        m_DelKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        m_DelKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
    }

    /**
     * Only the plain backspace case (1 before, 0 after) becomes key events; the base deletion
     * still runs afterwards on every call.
     */
    public boolean deleteSurroundingText(int _BeforeLength, int _AfterLength) {
        if ((_BeforeLength == 1) && (_AfterLength == 0)) {
            super.sendKeyEvent(m_DelKeyDownEvent);
            super.sendKeyEvent(m_DelKeyUpEvent);
        }

        return super.deleteSurroundingText(_BeforeLength, _AfterLength);
    }

    @Override
    public CharSequence getTextBeforeCursor(int _Length, int _Flags) {
        // Returns 1024 spaces regardless of _Length, so the text before the cursor never appears
        // empty to the keyboard.
        return new String(new char[1024]).replace("\0", " ");
    }

    @Override
    public CharSequence getTextAfterCursor(int _Length, int _Flags) {
        return " ";
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        // Returns an empty, non-null ExtractedText for every request.
        return new ExtractedText();
    }
}
