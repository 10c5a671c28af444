/*
 * Limits what can be typed into an EditText by the byte size of its text. filter measures the
 * current field and the incoming text in the "unicode" encoding and rejects input once the two
 * together would pass 64 bytes.
 */
package com.telvevel.accountbook.util;

import android.graphics.Paint;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class InputFilterUtil implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend) {
        try {
            // Measures the whole current text, not only the part outside dstart..dend, so text
            // that replaces a selection still counts the selection.
            int destLen = dest.toString().getBytes("unicode").length; 
            int sourceLen = source.toString().getBytes("unicode").length;
            if (destLen + sourceLen > 64) { //64代表字节个数
                source = "";
            } else if(source.length() < 1){
                if(dend - dstart >= 1){
                    // Empty source means a deletion: deleting the selection "abc" returns "ab", so
                    // only the last character is removed.
                    source = dest.subSequence(dstart, dend-1);
                }
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e.getMessage(), e);
            source = "";
        }
        return source;
    }
    
    public static void setEditTextFilter(EditText edit){
        int width = edit.getWidth();
        LogUtil.i("Uitls edit width = " + width);
        Paint paint = new Paint();
        paint.setTextSize(edit.getTextSize());
        InputFilter[] filters = {new InputFilterUtil()};
        edit.setFilters(filters);
    }
}
