/*
 * Intercepts the context menu's paste and writes the clipboard's first item, coerced to a plain
 * String, over the current selection. Every other menu item goes to EditText as usual.
 */
package com.syvitia.crm.common.component.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The chat's input: a paste puts in the clipboard's plain text, without the styles it was copied
 * with.
 */
public class PasteEditText extends EditText {

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // With an empty clipboard, the normal paste runs instead.
            if (clip != null && clip.getItemCount() > 0) {
                // toString drops any spans the coerced text carries.
                CharSequence text = clip.getItemAt(0).coerceToText(getContext()).toString();
                // A selection index of -1 (no cursor) is clamped to 0, so the text goes in at the
                // start.
                getText().replace(Math.max(0, getSelectionStart()), Math.max(0, getSelectionEnd()), text);
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }
}
