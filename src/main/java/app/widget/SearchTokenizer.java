/*
 * Finds the space-separated word around the cursor for MultiAutoCompleteTextView, and ends a
 * chosen suggestion with a space.
 */
package app.widget;

import android.widget.MultiAutoCompleteTextView;

// Splits the search box's text into words separated by spaces
public class SearchTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int start = cursor;
        // In "granville ge" with the cursor at 12, start stops at 10, just after the space.
        while (start > 0 && text.charAt(start - 1) != ' ') {
            start--;
        }
        return start;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int end = cursor;
        while (end < text.length() && text.charAt(end) != ' ') {
            end++;
        }
        return end;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text + " ";
    }
}
