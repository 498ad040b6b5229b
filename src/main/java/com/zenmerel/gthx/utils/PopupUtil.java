/*
 * Shows a confirmation dialog whose buttons report back through two small callback interfaces. The
 * public showPopup wraps them in one click listener that dispatches on the pressed button, and the
 * private overload builds and displays the dialog with it.
 */
package com.zenmerel.gthx.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class PopupUtil {

    public interface OkActionListener{
        void okAction();
    }

    public interface CancelActionListener{
        void cancelAction();
    }

    /**
     * okActionListener is called without a null check, so a null one throws when OK is pressed;
     * cancelActionListener may be null and is then skipped.
     */
    public static AlertDialog showPopup(Activity activity, String title, String message, String okTitle, String cancelTitle, boolean cancelable, final OkActionListener okActionListener, final CancelActionListener cancelActionListener ) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        okActionListener.okAction();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        if (cancelActionListener != null) {
                            cancelActionListener.cancelAction();
                        }
                        break;
                }
            }
        };

        return showPopup(activity, title, message, okTitle, cancelTitle, cancelable, dialogClickListener);
    }

    private static AlertDialog showPopup(Activity activity, String title, String message, String okTitle, String cancelTitle, boolean cancelable, DialogInterface.OnClickListener dialogClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(okTitle, dialogClickListener);
        // With a null cancelTitle no negative button exists, so the cancel callback can never
        // fire.
        if (cancelTitle != null) {
            builder.setNegativeButton(cancelTitle, dialogClickListener);
        }
        // Dismissing by back key, allowed when cancelable is true, goes through cancel handling
        // rather than the click listener, so neither callback runs.
        builder.setCancelable(cancelable);

        return builder.show();
    }

}
