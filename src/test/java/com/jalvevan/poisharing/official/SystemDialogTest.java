/*
 * Builds dialogs directly through SystemDialog.systemMessageDialog on a started AboutActivity and
 * checks the views shown. The first call gives text for only the content and the positive button;
 * the second gives a title plus negative and neutral buttons, all with null callbacks.
 */
package com.jalvevan.poisharing.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import org.junit.Test;

/**
 * The message dialog's rules: a null title or button text hides it, a button runs its callback
 * without closing the dialog, and a null callback leaves the button inert.
 */
public class SystemDialogTest extends AppTest {

    @Test
    public void nullTitleAndButtonsAreHiddenAndButtonsOnlyRunTheirCallback() {
        Activity activity = start(AboutActivity.class, null);
        int[] clicks = new int[1];
        // After title and content come text, colour and callback for each button; a null text is
        // passed with -1 as its colour.
        Dialog dialog = SystemDialog.systemMessageDialog(activity, null, "content",
                "OK", R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        clicks[0]++;
                    }
                }, null, -1, null);
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.sysMsgTitle).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.sysMsgNegative).getVisibility());
        assertEquals("content", text(root, R.id.sysMsgContent));
        Button positive = root.findViewById(R.id.sysMsgPositive);
        assertEquals(ContextCompat.getColor(activity, R.color.blue), positive.getCurrentTextColor());
        click(dialog, R.id.sysMsgPositive);
        assertEquals(1, clicks[0]);
        // The callback ran once, and the dialog stayed open.
        assertTrue(dialog.isShowing());

        dialog = SystemDialog.systemMessageDialog(activity, "title", "content", null, -1, null,
                "No", R.color.light_red, null, "Reset", R.color.red2, null);
        dialog.show();
        root = dialog.getWindow().getDecorView();
        assertEquals("title", text(root, R.id.sysMsgTitle));
        assertEquals(View.GONE, root.findViewById(R.id.sysMsgPositive).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.sysMsgNeutral).getVisibility());
        click(dialog, R.id.sysMsgNegative);
        click(dialog, R.id.sysMsgNeutral);
        // Clicking buttons whose callback is null neither throws nor closes the dialog.
        assertTrue(dialog.isShowing());
    }
}
