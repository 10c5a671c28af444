/*
 * Shrinks its own text size until the text fits the view's width across its current number of
 * lines. After each draw, refitText measures the text with a copy of the view's paint, so the
 * view's own paint is not changed. It lowers the size step by step and applies the result in
 * pixels.
 */
package com.telvevel.accountbook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class CustomTextView extends TextView {

    private Paint testPaint;

    private float cTextSize;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void refitText(String text, int textWidth, int lineCount) {
        if (textWidth > 0) {
            testPaint = new Paint();
            testPaint.set(this.getPaint());
            int availableWidth = textWidth - this.getPaddingLeft()
                    - this.getPaddingRight();
            Rect rect = new Rect();
            testPaint.getTextBounds(text, 0, text.length(), rect);
            int textWidths = rect.width();
            cTextSize = this.getTextSize();
            // With 200 px available on one line and text that measures 230 px, the size drops 2 px
            // per pass (4 px when there is more than one line). It stops once the whole string,
            // measured as one run, is at most 200 px times the line count.
            while (textWidths > availableWidth * lineCount) {
                if(lineCount == 1){
                    cTextSize -= 2;
                }else{
                    cTextSize -= 4;
                }
                testPaint.setTextSize(cTextSize);
                testPaint.getTextBounds(text, 0, text.length(), rect);
                textWidths = rect.width();
            }

            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, cTextSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        refitText(this.getText().toString(), this.getWidth(), this.getLineCount());
    }
}
