// Stand-in for com.github.anastr.speedviewlib.PointerSpeedometer (gauge library, not served here):
// a plain gauge, a grey arc and a red needle that moves to the speed given, 0 to 100.
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PointerSpeedometer extends View {
    private static final float MAX_SPEED = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float speed;
    private ValueAnimator speedAnimator;

    public PointerSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
    }

    /** Moves the needle from where it stands to speed over durationMs. */
    public void speedTo(float target, long durationMs) {
        cancelSpeedAnimator();
        speedAnimator = ValueAnimator.ofFloat(speed, target);
        speedAnimator.setDuration(durationMs);
        speedAnimator.addUpdateListener(a -> {
            speed = (float) a.getAnimatedValue();
            invalidate();
        });
        speedAnimator.start();
    }

    public void cancelSpeedAnimator() {
        if (speedAnimator != null) speedAnimator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = 16, cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) - pad;
        paint.setColor(Color.GRAY);
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 135, 270, false, paint);
        double angle = Math.toRadians(135 + 270 * Math.min(speed, MAX_SPEED) / MAX_SPEED);
        paint.setColor(Color.RED);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius, paint);
    }
}
