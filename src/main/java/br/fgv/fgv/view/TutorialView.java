/*
 * Draws a dimmed overlay with arrows and captions on top of the screen. addArrow appends an Arrow
 * and redraws; onDraw fills the view, then draws each arrow's path and its caption in the order
 * they were added. The static textSize is read only in the constructor, so it must be set before
 * the view is created. A touch down hides the view, and every touch is consumed so the views
 * beneath get none.
 */
package br.fgv.fgv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Coach-mark overlay: darkens the screen and draws each Arrow with its description. Coordinates
 * are the view's own (its top-left is the top of the window content). A touch dismisses it (GONE).
 */
public class TutorialView extends View {

    /** Text size in sp of the descriptions. */
    public static float textSize = 16f;

    private static final int BACKGROUND_COLOR = 0xCC000000;
    private static final int ARROW_HEIGHT_DP = 100;
    private static final int ARROW_HEAD_DP = 10;
    private static final int TEXT_MARGIN_DP = 6;

    private final List<Arrow> mArrows = new ArrayList<>();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Cached to turn the dp constants into pixels.
     */
    private final float mDensity;

    public TutorialView(Context context) {
        super(context);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setColor(0xFFFFFFFF);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * mDensity);
        mTextPaint.setColor(0xFFFFFFFF);
        // scaledDensity makes the captions follow the user's font scale.
        mTextPaint.setTextSize(textSize * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Usual arrow length in pixels.
     */
    public int getArrowHeight() {
        // 100 dp at density 2 gives 200 px.
        return Math.round(ARROW_HEIGHT_DP * mDensity);
    }

    public void addArrow(Arrow arrow) {
        mArrows.add(arrow);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        for (Arrow arrow : mArrows) {
            drawArrow(canvas, arrow);
            drawDescription(canvas, arrow);
        }
    }

    private void drawArrow(Canvas canvas, Arrow arrow) {
        Point head = arrow.getHead();
        Point tail = arrow.getTail();
        // The path is reused, so reset drops the previous arrow's strokes.
        mPath.reset();
        mPath.moveTo(tail.x, tail.y);
        if (arrow.isCurved()) {
            // The control point (tail.x, head.y) makes the curve leave the tail vertically and
            // reach the head horizontally.
            mPath.quadTo(tail.x, head.y, head.x, head.y);
        } else {
            mPath.lineTo(head.x, head.y);
        }
        // Arrowhead: two strokes at 30 degrees either side of the line, ending at the head.
        double angle = arrow.isCurved()
                ? Math.atan2(0, head.x - tail.x)
                : Math.atan2(head.y - tail.y, head.x - tail.x);
        // A curved arrow's angle is 0 or π because its curve ends horizontally.
        float size = ARROW_HEAD_DP * mDensity;
        for (double side : new double[]{Math.PI / 6, -Math.PI / 6}) {
            mPath.moveTo(head.x, head.y);
            // Each stroke runs back from the head: for a rightward arrow (angle 0) the strokes end
            // at head.x - size·cos 30° and head.y ∓ size·sin 30°.
            mPath.lineTo((float) (head.x - size * Math.cos(angle + side)),
                    (float) (head.y - size * Math.sin(angle + side)));
        }
        canvas.drawPath(mPath, mLinePaint);
    }

    private void drawDescription(Canvas canvas, Arrow arrow) {
        if (arrow.getDescription() == null) {
            return;
        }
        // Each "\n" starts a new row; the widest row sets the block's width.
        String[] lines = arrow.getDescription().split("\n");
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float margin = TEXT_MARGIN_DP * mDensity;
        Point tail = arrow.getTail();

        float width = 0;
        for (String line : lines) {
            width = Math.max(width, mTextPaint.measureText(line));
        }

        float left;
        float top;
        // Any position other than 3, including the default 0, puts the text below the tail.
        if (arrow.getTextPosition() == 3) {
            // Right of the tail, centred on it vertically.
            left = tail.x + margin;
            // Two rows of 20 px around a tail at y 300 start at 280.
            top = tail.y - lines.length * lineHeight / 2;
        } else {
            // Below the tail, centred on it horizontally.
            left = tail.x - width / 2;
            top = tail.y + margin;
        }
        // Keeps the text inside the view.
        left = Math.max(margin, Math.min(left, getWidth() - width - margin));

        for (int i = 0; i < lines.length; i++) {
            // Ascent is negative, so top - ascent is the baseline that puts each row's top at its
            // slot.
            canvas.drawText(lines[i], left, top + i * lineHeight - fm.ascent, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the touch down hides the view, but returning true consumes the rest of the gesture
        // as well.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setVisibility(View.GONE);
        }
        return true;
    }
}
