/*
 * Shows two dialogs through PopupUtil.showPopup and clicks their buttons. Each click must run only
 * its own listener, and a null cancel title must leave no negative button.
 */
package com.zenmerel.gthx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PopupUtilTest {

    @Test
    public void buttonsCallTheirListenersAndNoCancelTitleMeansOneButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // calls[0] counts OK clicks and calls[1] counts cancel clicks; an array lets the lambdas
        // change them.
        int[] calls = new int[2];
        AlertDialog dialog = PopupUtil.showPopup(activity, "Delete", "Sure?", "OK", "Cancel", true,
                () -> calls[0]++, () -> calls[1]++);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks reach their listeners through the main looper, so the looper is
        // idled before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);

        dialog = PopupUtil.showPopup(activity, "Done", "Saved.", "OK", null, false, () -> calls[0]++, null);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The count is 1, not 2, because the first dialog's cancel click left calls[0] at 0.
        assertEquals(1, calls[0]);
    }
}
