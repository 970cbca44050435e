/*
 * Counts down on a text view once per second, pulsing the text's horizontal scale on each tick.
 * When time runs out, it hides the counter, shows the image and clears the holder's timer
 * reference.
 */
package com.velvovik.internal.content.nativead;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class NativeAdCountdownTimer extends CountDownTimer {
    public final TextView countText;
    public final ImageView image;
    public final NativeAdContentHolder holder;

    public NativeAdCountdownTimer(TextView counts, ImageView imageView, NativeAdContentHolder holder, long totalTimeInFutureMillis) {
        super(totalTimeInFutureMillis, 1000);

        this.countText = counts;
        this.image = imageView;
        this.holder = holder;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Adding one rounds the shown number up: 2500 ms left shows 3 and 400 ms shows 1, so 0 is
        // never displayed.
        int countdown = 1 + (int) (millisUntilFinished / 1000);
        countText.setText(String.valueOf(countdown));

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(countText, "scaleX", 1f, 1.5f, 1f));
        set.setDuration(300);
        set.start();
    }

    @Override
    public void onFinish() {
        countText.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        holder.timer = null;
    }
}
