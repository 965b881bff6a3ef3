/*
 * A custom view that draws a track rectangle over its full size and a fill rectangle from the left
 * edge whose width is progress divided by max. setMax and setProgress store the value and call
 * invalidate so onDraw repaints. Values are not checked when set but are clamped while drawing.
 */
package com.belrorix.mp3videoconverter.widjet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belrorix.mp3videoconverter.R;

/**
 * A flat progress bar: a filled part for progress/max over a light track.
 */
public class ProgressBar extends View {

    /**
     * Defaults to 100; a max of zero or less draws only the track.
     */
    private int max = 100;
    private int progress;
    private final Paint trackPaint = new Paint();
    private final Paint fillPaint = new Paint();

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(context.getResources().getColor(R.color.media_progress_track));
        fillPaint.setColor(context.getResources().getColor(R.color.media_progress_fill));
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, trackPaint);
        if (max > 0) {
            // Progress is clamped to 0..max before scaling. With width 200 and max 100, progress
            // 25 gives 200 * 25 / 100 = 50 px, and progress 150 clamps to 100, giving the full
            // 200.
            float filled = width * Math.min(Math.max(progress, 0), max) / (float) max;
            canvas.drawRect(0, 0, filled, height, fillPaint);
        }
    }
}
