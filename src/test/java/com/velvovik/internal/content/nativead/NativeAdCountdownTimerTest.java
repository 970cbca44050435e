/*
 * Checks NativeAdCountdownTimer's two callbacks by calling them directly instead of running a real
 * countdown. A tick writes the seconds left into the text view. Finish swaps the text for the
 * image and clears the holder's timer field.
 */
package com.velvovik.internal.content.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdCountdownTimerTest {
    @Test
    public void ticksShowSecondsRoundedUpAndFinishShowsTheImage() {
        Context context = RuntimeEnvironment.getApplication();
        TextView text = new TextView(context);
        ImageView image = new ImageView(context);
        image.setVisibility(View.GONE);
        NativeAdContentHolder holder = new NativeAdContentHolder();
        NativeAdCountdownTimer timer = new NativeAdCountdownTimer(text, image, holder, 5000);
        // The holder must point at the timer, so that onFinish has a field to clear.
        holder.timer = timer;

        // Part seconds round up: 4500 ms shows 5 and 200 ms shows 1.
        timer.onTick(4500);
        assertEquals("5", text.getText().toString());
        timer.onTick(200);
        assertEquals("1", text.getText().toString());

        timer.onFinish();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNull(holder.timer);
    }
}
