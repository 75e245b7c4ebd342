/*
 * Draws a button as a rounded outline whose stroke darkens while pressed and fades toward gray
 * when disabled. Color, corner radius and stroke width start from app resources in init and can be
 * overridden by XML attributes in parseAttrs. refresh turns them into a pressed and an unpressed
 * drawable, and every setter and setEnabled calls it again. The button listens to its own touches
 * and swaps between the two drawables, each time reapplying the padding it stores itself.
 */
package br.fgv.fgv.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import br.fgv.fgv.R;

public class FGVButton extends Button implements View.OnTouchListener {
    private int mButtonColor;
    private int mCornerRadius;
    private int mStrokeWidth;

    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingTop;
    private int mPaddingBottom;

    /**
     * Both stay null until refresh first runs, and updateBackground ignores null, so touches
     * before then change nothing.
     */
    private Drawable pressedDrawable;
    private Drawable unpressedDrawable;

    public FGVButton(Context context) {
        super(context);
        init();
        // Made in code, no onFinishInflate follows, so the drawables are built here.
        refresh();
        setOnTouchListener(this);
    }

    /**
     * When inflated from XML, onFinishInflate builds the drawables after the attributes below are
     * parsed.
     */
    public FGVButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        parseAttrs(context, attrs);
        setOnTouchListener(this);
    }

    public FGVButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        parseAttrs(context, attrs);
        setOnTouchListener(this);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refresh();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateBackground(pressedDrawable);
                // Padding is set again after each background swap because a new background can
                // replace the view's padding with the drawable's own.
                setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                updateBackground(unpressedDrawable);
                setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                break;
            // Tests the point shifted 3 pixels down and 3 pixels up, and drops the pressed look
            // only when both are outside the visible rect. For a rect spanning 0 to 100, y=102
            // still counts as pressed because 99 is inside, while y=104 does not.
            case MotionEvent.ACTION_MOVE:
                Rect rect = new Rect();
                v.getLocalVisibleRect(rect);
                if(!rect.contains((int)event.getX(), (int)event.getY()+3)
                        &&(!rect.contains((int)event.getX(), (int)event.getY()-3))) {
                    updateBackground(unpressedDrawable);
                    setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                }
                break;
        }

        // Returning false leaves the event unconsumed, so the normal Button press and click
        // handling still runs.
        return false;
    }

    private void init() {
        Resources res = getResources();
        // Without resources the fields stay 0, giving a transparent outline with zero width and
        // square corners.
        if(res == null) return;

        mButtonColor = res.getColor(R.color.button_stroke);
        mCornerRadius = res.getDimensionPixelSize(R.dimen.button_radius);
        mStrokeWidth = res.getDimensionPixelSize(R.dimen.button_stroke_width);
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FGVButton);
        if(a == null) return;

        // Only attributes actually set in XML are visited, so the init values survive for the
        // others.
        for(int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            if(attr == R.styleable.FGVButton_fgvButtonColor)
                mButtonColor = a.getColor(attr, R.color.button_stroke);
            else if(attr == R.styleable.FGVButton_fgvCornerRadius)
                mCornerRadius = a.getDimensionPixelSize(attr, R.dimen.button_radius);
            else if(attr == R.styleable.FGVButton_fgvStrokeWidth)
                mStrokeWidth = a.getDimensionPixelSize(attr, R.dimen.button_stroke_width);
        }

        a.recycle();

        // Padding is kept in fields because refresh and onTouch reset the view's padding from
        // them; index 0 and 1 follow the order of each array.
        a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.paddingLeft, android.R.attr.paddingRight });
        if(a == null) return;

        mPaddingLeft = a.getDimensionPixelSize(0, 0);
        mPaddingRight = a.getDimensionPixelSize(1, 0);

        a.recycle();

        a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.paddingTop, android.R.attr.paddingBottom });
        if(a == null) return;

        mPaddingTop = a.getDimensionPixelSize(0, 0);
        mPaddingBottom = a.getDimensionPixelSize(1, 0);

        a.recycle();
    }

    public void refresh() {
        int buttonAlpha = Color.alpha(mButtonColor);
        float[] buttonHSV = new float[3];

        Color.colorToHSV(mButtonColor, buttonHSV);
        // Scales the HSV value by 0.8, so a value of 1.0 becomes 0.8 for the pressed stroke; alpha
        // is carried separately because colorToHSV drops it.
        buttonHSV[2] *= 0.8f;
        int darkerColor = Color.HSVToColor(buttonAlpha, buttonHSV);

        if(isEnabled()) {
            pressedDrawable = createDrawable(mCornerRadius, mStrokeWidth, darkerColor, Color.TRANSPARENT);
            unpressedDrawable = createDrawable(mCornerRadius, mStrokeWidth, mButtonColor, Color.TRANSPARENT);
        } else {
            // Recomputes HSV from the original color, since the value was darkened above. It then
            // cuts saturation to a quarter (0.8 becomes 0.2), and both states share this gray, so
            // a disabled button shows no press.
            Color.colorToHSV(mButtonColor, buttonHSV);
            buttonHSV[1] *= 0.25f;
            int gray = Color.HSVToColor(buttonAlpha, buttonHSV);

            pressedDrawable = createDrawable(mCornerRadius, mStrokeWidth, gray, Color.TRANSPARENT);
            unpressedDrawable = createDrawable(mCornerRadius, mStrokeWidth, gray, Color.TRANSPARENT);
        }

        updateBackground(unpressedDrawable);
        setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void updateBackground(Drawable d) {
        if(d == null) return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(d);
        else
            setBackgroundDrawable(d);
    }

    /**
     * Stacks two outlines of equal radius and width, both with transparent fill and zero insets:
     * the solidColor stroke lies underneath and the strokeColor stroke on top. refresh passes a
     * transparent solidColor, so only the top outline shows.
     */
    private LayerDrawable createDrawable(int cornerRadius, int strokeWidth, int strokeColor, int solidColor) {
        float[] outerRadii = new float[8];
        for(int i = 0; i < outerRadii.length; i++)
            outerRadii[i] = cornerRadius;

        GradientDrawable bgBase = new GradientDrawable();
        bgBase.setColor(Color.TRANSPARENT);
        bgBase.setCornerRadius(cornerRadius);
        bgBase.setStroke(strokeWidth, strokeColor);

        GradientDrawable bgStroke = new GradientDrawable();
        bgStroke.setColor(Color.TRANSPARENT);
        bgStroke.setCornerRadius(cornerRadius);
        bgStroke.setStroke(strokeWidth, solidColor);

        LayerDrawable layers = new LayerDrawable(new Drawable[]{ bgStroke, bgBase });
        layers.setLayerInset(0, 0, 0, 0, 0);
        layers.setLayerInset(1, 0, 0, 0, 0);

        return layers;
    }

    /**
     * Use this instead of setPadding for padding that lasts, since the stored values overwrite the
     * view's padding on every refresh and touch.
     */
    public void setFGVButtonPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingRight = right;
        mPaddingTop = top;
        mPaddingBottom = bottom;

        refresh();
    }

    /**
     * Rebuilds the drawables so the outline matches the new enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        refresh();
    }

    public int getButtonColor() {
        return mButtonColor;
    }
    public void setButtonColor(int color) {
        mButtonColor = color;
        refresh();
    }

    public int getCornerRadius() {
        return mCornerRadius;
    }
    public void setCornerRadius(int radius) {
        mCornerRadius = radius;
        refresh();
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }
    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        refresh();
    }
}
