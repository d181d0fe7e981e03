/*
 * Drives the settings screen that manages watched mobile numbers. Valid additions appear in entry
 * order and clear the input. A short or repeated number is refused with a status message and
 * leaves the stored count unchanged. Tapping a row's first child deletes that row.
 */
package com.sollero.pupilbookinstitute;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void addsListsRefusesAndDeletesMobileNumbers() {
        try (ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup()) {
            Settings activity = controller.get();
            assertEquals(View.GONE, activity.tvStatus.getVisibility());

            add(activity, "9876543210");
            add(activity, "9123456789");
            assertEquals("", activity.etMobileNo.getText().toString());
            assertEquals("9876543210", number(activity, 0));
            assertEquals("9123456789", number(activity, 1));

            // Five digits trigger the length check and the repeated number after it triggers the
            // duplicate check; both leave exactly two rows stored.
            add(activity, "98765");
            assertEquals(View.VISIBLE, activity.tvStatus.getVisibility());
            assertEquals("Mobile No. Must Be 10 Digits!", activity.tvStatus.getText().toString());
            add(activity, "9876543210");
            assertEquals("Mobile No. Already Added!", activity.tvStatus.getText().toString());
            assertEquals(2, activity.myDb.getRowCountMobileNo());

            ((LinearLayout) activity.llLayout.getChildAt(0)).getChildAt(0).performClick();
            assertEquals("Mobile No. Deleted Successfully!", ShadowToast.getTextOfLatestToast());
            // After the delete through child 0 of the first row, the list is rebuilt with only the
            // second number, now at row 0.
            assertEquals(1, activity.llLayout.getChildCount());
            assertEquals("9123456789", number(activity, 0));
        }
    }

    private static void add(Settings activity, String mobileNo) {
        activity.etMobileNo.setText(mobileNo);
        activity.btAddMobileNo.performClick();
    }

    private static String number(Settings activity, int row) {
        // Child 1 of each row holds the number text.
        return ((TextView) ((LinearLayout) activity.llLayout.getChildAt(row)).getChildAt(1)).getText().toString();
    }
}
