/*
 * Checks the 意见反馈 screen. Sending with an empty field only shows a prompt. Sending typed text
 * starts a chooser whose wrapped ACTION_SEND intent carries that text.
 */
package com.fensatra.t1fx.settings;

import android.content.Intent;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.Feedback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /** 意见反馈: nothing typed asks for a text; a text goes out through the app the user picks. */
    @Test
    public void sendsTheTypedText() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickId("menu_set");
            m.app.clickText("意见反馈");
            assertTrue(m.app.top() instanceof Feedback);
            m.app.clickText("发送反馈");
            assertEquals("请输入反馈内容", m.app.toast());

            m.app.type("feedback_content", "盘点单希望能按货位排序");
            Feedback feedback = (Feedback) m.app.top();
            // The click goes straight to the activity's send button, so the shadow of that same
            // activity records the intent it starts.
            feedback.findViewById(R.id.feedback_send).performClick();
            Intent chooser = shadowOf(feedback).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the real send intent in EXTRA_INTENT, so it is unpacked before its
            // action and text are checked.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("盘点单希望能按货位排序", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
