/*
 * Draws concentric rings that grow from the view's centre and fade as they near half the shorter
 * side. Each frame moves every ring out by 3 pixels. While started, it adds a new ring once the
 * newest has passed a third of that limit and schedules the next frame 30 ms later. stop() removes
 * all rings at once instead of letting them finish.
 */
package com.example.Study.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Rings that spread from the centre and fade, from start() until stop().
 */
public class DiffuseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> radii = new ArrayList<Integer>();
    private boolean isDiffuse;

    public DiffuseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1E6FD9);
    }

    public void start() {
        isDiffuse = true;
        invalidate();
    }

    public void stop() {
        isDiffuse = false;
        radii.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the size is zero; returning early skips drawing and also avoids dividing
        // by zero in the alpha step.
        int max = Math.min(getWidth(), getHeight()) / 2;
        if (max == 0) {
            return;
        }
        // Walking from the end lets rings be removed without shifting indexes still to visit;
        // index 0 holds the oldest, widest ring.
        for (int i = radii.size() - 1; i >= 0; i--) {
            int radius = radii.get(i);
            if (radius >= max) {
                radii.remove(i);
                continue;
            }
            // Alpha falls in a straight line: with max 150, radius 0 draws at 255, radius 75 at
            // 127 and radius 147 at 5.
            paint.setAlpha(255 * (max - radius) / max);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            radii.set(i, radius + 3);
        }
        if (isDiffuse) {
            // A new ring starts at 0 when none remain or when the newest has grown past max/3. For
            // max 150 that means past 50, so rings start 17 frames apart (3 × 17 = 51).
            if (radii.isEmpty() || radii.get(radii.size() - 1) > max / 3) {
                radii.add(0);
            }
            postInvalidateDelayed(30);
        }
    }
}
