/*
 * Wraps an AlertDialog that shows a given layout, sized as fractions of the display and placed at
 * the center or near the bottom. The DialogCallback passed to show or showWithInput receives the
 * configured window once the dialog is shown, and also decides what key presses return. In input
 * mode the layout is inflated up front so its EditText can take focus and open the soft keyboard
 * when the dialog appears. The dialog can be canceled by back or by touching outside it.
 */
package com.syvitia.crm.common.component.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class IGGHintDialog {

    Dialog                           dialog   = null;
    private Activity                 activity = null;
    private View                     customView;
    private DialogCallback           callback = null;

    public interface DialogCallback {

        public void onWindowReady(Window window);

        public boolean onKeyDown(int keyCode, KeyEvent event);
    }

    public IGGHintDialog(Activity activity, int themeResId) {
        this.activity = activity;
        // The override lets the callback replace the key result: super still handles the key
        // first, but when a callback is set its return value is what the dialog reports.
        dialog = new AlertDialog(activity, themeResId) {

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean handled = super.onKeyDown(keyCode, event);
                if (callback == null) {
                    return handled;
                }
                return callback.onKeyDown(keyCode, event);
            }
        };
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    public enum DialogPositions {
        HORIZONTAL_MIDDLE, HORIZONTAL_BOTTOM
    }

    public void show(int layoutId, DialogPositions position, double ratio, double heightRatio,
                     final DialogCallback callback) {
        showWithInput(layoutId, position, ratio, heightRatio, false, 0, callback);
    }
    
    public void showWithInput(int layoutId, DialogPositions position, double widthRatio, double heightRatio,
                     boolean isEidt, int editId, final DialogCallback callback) {
        // A zero layout id shows nothing and leaves the stored callback unchanged.
        if (dialog == null || layoutId == 0) {
            return;
        }

        this.callback = callback;

        // The layout inflated here is the one setContentView below shows, so the EditText found
        // in it is the shown field.
        if (isEidt && editId != 0) {
            customView = View.inflate(activity, layoutId, null);
            final EditText input = (EditText) customView.findViewById(editId);
            
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                
                @Override
                public void onShow(DialogInterface dialog) {
                    Log.e("HintDialog", "showDialog->>setOnShowListener");
                    input.setFocusable(true);
                    input.setFocusableInTouchMode(true);
                    input.requestFocus();
                    // The soft keyboard is toggled 50 ms after the dialog shows, once focus has
                    // moved to the field; toggleSoftInput opens it when it is hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputManager =
                                (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }, 50);
                }
            });
        }

        // show() comes first so that setContentView replaces the content the AlertDialog builds
        // when first shown, rather than being overwritten by it.
        dialog.show();
        if (isEidt && editId != 0) {
            dialog.setContentView(customView);
        } else {
            dialog.setContentView(layoutId);
        }
        Window window = dialog.getWindow();
        // AlertDialog sets this flag when its own content has no text field, which would keep the
        // soft keyboard from appearing for the custom layout.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        WindowManager.LayoutParams attr = window.getAttributes();
        // For example, a 1080 px wide display with ratio 0.8 gives a width of 864 px; heightRatio
        // sizes the height from the display's height the same way.
        attr.width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * widthRatio);
        attr.height = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * heightRatio);

        if (position == DialogPositions.HORIZONTAL_BOTTOM) {
            attr.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // With bottom gravity, y is an offset in pixels up from the bottom edge.
            attr.y = 10;
        } else {
            attr.gravity = Gravity.CENTER;
        }
        dialog.getWindow().setAttributes(attr);

        if (this.callback != null) {
            // Called after the attributes are applied, so the callback sees, and can further
            // change, the final size and gravity.
            this.callback.onWindowReady(window);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return (dialog != null) ? dialog.isShowing() : false;
    }

}
