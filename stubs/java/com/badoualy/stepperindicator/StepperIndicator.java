// Stand-in for StepperIndicator (not served by any registry here): only the members this app calls,
// written for this project.
package com.badoualy.stepperindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of numbered step circles joined by lines. Steps count from 0: those before the current
 * step are filled and ticked, the current one is ringed in the accent colour, the later ones are
 * grey. A current step equal to the step count means every step is done.
 */
public class StepperIndicator extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();
    private final float radius;
    private final int accentColor;
    private int stepCount = 2;
    private int currentStep;

    public StepperIndicator(Context context) {
        this(context, null);
    }

    public StepperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 10f * density;
        line.setStrokeWidth(2f * density);
        line.setStrokeCap(Paint.Cap.ROUND);
        tick.setStyle(Paint.Style.STROKE);
        tick.setStrokeWidth(2f * density);
        tick.setStrokeCap(Paint.Cap.ROUND);
        tick.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(11f * density);
        // Only the theme's colorAccent is read; this stub ignores the stpi_ layout attributes that
        // the real StepperIndicator reads from the AttributeSet, such as the step count and
        // colours.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        accentColor = a.getColor(0, Color.rgb(0, 121, 107));
        a.recycle();
    }

    public void setStepCount(int stepCount) {
        if (stepCount < 1) {
            throw new IllegalArgumentException("stepCount must be at least 1: " + stepCount);
        }
        this.stepCount = stepCount;
        currentStep = Math.min(currentStep, stepCount);
        invalidate();
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setCurrentStep(int currentStep) {
        if (currentStep < 0 || currentStep > stepCount) {
            throw new IllegalArgumentException("currentStep must be in [0, " + stepCount + "]: " + currentStep);
        }
        this.currentStep = currentStep;
        invalidate();
    }

    public int getCurrentStep() {
        return currentStep;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(stepCount * radius * 3f) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(radius * 2f + line.getStrokeWidth() * 2f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ring = line.getStrokeWidth();
        float left = getPaddingLeft() + radius + ring;
        float right = getWidth() - getPaddingRight() - radius - ring;
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float step = stepCount > 1 ? (right - left) / (stepCount - 1) : 0f;
        if (stepCount == 1) {
            left = getWidth() / 2f;
        }

        for (int i = 0; i + 1 < stepCount; i++) {
            line.setColor(i < currentStep ? accentColor : Color.LTGRAY);
            float x = left + i * step;
            canvas.drawLine(x + radius, centreY, x + step - radius, centreY, line);
        }

        Paint.FontMetrics fm = text.getFontMetrics();
        float textShift = -(fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < stepCount; i++) {
            float x = left + i * step;
            String number = String.valueOf(i + 1);
            if (i < currentStep) {
                fill.setColor(accentColor);
                canvas.drawCircle(x, centreY, radius, fill);
                drawTick(canvas, x, centreY);
            } else if (i == currentStep) {
                fill.setColor(accentColor);
                canvas.drawCircle(x, centreY, radius + ring, fill);
                fill.setColor(Color.WHITE);
                canvas.drawCircle(x, centreY, radius - ring / 2f, fill);
                text.setColor(accentColor);
                canvas.drawText(number, x, centreY + textShift, text);
            } else {
                fill.setColor(Color.LTGRAY);
                canvas.drawCircle(x, centreY, radius, fill);
                text.setColor(Color.WHITE);
                canvas.drawText(number, x, centreY + textShift, text);
            }
        }
    }

    private void drawTick(Canvas canvas, float x, float y) {
        tickPath.reset();
        tickPath.moveTo(x - radius * 0.45f, y);
        tickPath.lineTo(x - radius * 0.1f, y + radius * 0.35f);
        tickPath.lineTo(x + radius * 0.45f, y - radius * 0.35f);
        canvas.drawPath(tickPath, tick);
    }
}
