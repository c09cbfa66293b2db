/* The text-selection answer card, item by item of its issue. */
package com.galratro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import common.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessTextActivityTest {
    static final String[] CHIPS = {"هوشمند", "ترجمه فارسی", "توضیح ساده", "خلاصه‌سازی"};

    static ProcessTextActivity launch(String text, String token) {
        IoUtils.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("auth_token", token).putString("session_id", "sess-1").commit();
        return Robolectric.buildActivity(ProcessTextActivity.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, text)).setup().get();
    }

    static View root(ProcessTextActivity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The view of the card whose text is exactly text, else null. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String highlighted(ProcessTextActivity a) {
        String on = "";
        for (String label : CHIPS) {
            if (find(root(a), label).getCurrentTextColor() == Color.WHITE) on += label;
        }
        return on;
    }

    @Test
    public void blankSelectionFinishesElseCardShowsSelectionChipsBarAndDisabledCopy() {
        assertTrue(launch(" \n ", "tok").isFinishing());
        ProcessTextActivity a = launch("  Some text ", "");
        assertFalse(a.isFinishing());
        assertNotNull(find(root(a), "Some text"));
        assertEquals(CHIPS[0], highlighted(a));
        find(root(a), CHIPS[2]).performClick();
        assertEquals(CHIPS[2], highlighted(a));
        assertTrue(a.loadingBar.isAttachedToWindow());
        assertFalse(find(root(a), "کپی پاسخ").isEnabled());
    }

    @Test
    public void withoutLoginShowsSignInHintHidesBarAndSendsNothing() throws Exception {
        ProcessTextActivity a = launch("Hello world, how are you", "  ");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.answerTextView.getText().toString().contains("وارد حساب"));
        assertEquals(View.GONE, a.loadingBar.getVisibility());
        assertFalse(a.copyButton.isEnabled());
    }

    @Test
    public void outsideTapAndCloseFinishContinueOpensMainActivityWithTheText() {
        ProcessTextActivity a = launch("Some text", "");
        root(a).performClick();
        assertTrue(a.isFinishing());
        a = launch("Some text", "");
        ((ViewGroup) ((ViewGroup) ((ViewGroup) root(a)).getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        assertTrue(a.isFinishing());
        a = launch("Some text", "");
        find(root(a), "ادامه در چت اپ").performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Some text", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
