package zenvavia.com.wargakita1.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * The splash's loading animation: a ball that falls onto a line, presses it down and bounces back
 * up, over and over. The view colour is the line's, the ball colour the ball's.
 */
public class LVPlayBall extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ValueAnimator animator;
    // 0 with the ball at the top, 1 with the ball on the line.
    private float fall = 0f;

    public LVPlayBall(Context context) {
        this(context, null);
    }

    public LVPlayBall(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LVPlayBall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.WHITE);
        ballPaint.setStyle(Paint.Style.FILL);
        ballPaint.setColor(Color.WHITE);
    }

    public void setViewColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setBallColor(int color) {
        ballPaint.setColor(color);
        invalidate();
    }

    public void startAnim() {
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        // Speeding up on the way down; the reversed half slows down on the way up.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fall = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float radius = Math.min(w, h) / 10f;
        float stroke = radius / 3f;
        linePaint.setStrokeWidth(stroke);
        float lineY = h * 0.75f;
        float margin = radius + stroke;
        // In the last tenth of the fall the ball presses the line down by up to one radius.
        float press = fall > 0.9f ? (fall - 0.9f) * 10f * radius : 0f;
        float ballY = margin + fall * (lineY - margin - radius - stroke / 2) + press;

        path.reset();
        path.moveTo(margin, lineY);
        path.quadTo(w / 2, lineY + 2 * press, w - margin, lineY);
        canvas.drawPath(path, linePaint);
        canvas.drawCircle(w / 2, ballY, radius, ballPaint);
    }
}
