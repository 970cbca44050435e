/*
 * Holds the outcome of a captcha request in one of two modes: a captcha id with its image, or a
 * throttling delay in seconds. Callers must check isThrottled first, because each getter throws a
 * RuntimeException when its field belongs to the other mode.
 */
package ru.cydatia.sdk;

import android.graphics.Bitmap;

class CaptchaResult {
    final Bitmap bitmap;
    final String captchaId;
    final Integer delaySec;

    public CaptchaResult(String captchaId, Bitmap bitmap) {
        this.captchaId = captchaId;
        this.bitmap = bitmap;
        delaySec = null;
    }

    public CaptchaResult(int delaySec) {
        captchaId = null;
        bitmap = null;
        this.delaySec = delaySec;
    }

    /**
     * True only for objects built through the delay constructor, since the captcha constructor
     * always leaves delaySec null.
     */
    public boolean isThrottled() { return delaySec != null; }

    public Bitmap getBitmap() {
        if (bitmap == null) throw new RuntimeException("Cannot get bitmap, throttling is active");
        return bitmap;
    }

    public String getCaptchaId() {
        if (captchaId == null) throw new RuntimeException("Cannot get captchaId, throttling is active");
        return captchaId;
    }

    public Integer getDelaySec() {
        if (delaySec == null) throw new RuntimeException("Cannot get delaySec, throttling is not active");
        return delaySec;
    }
}
