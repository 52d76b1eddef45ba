/*
 * Provides a text field that rejects emoji-like input. Each constructor installs a single filter,
 * which replaces any filters set up from XML attributes such as a length limit. The filter rejects
 * a whole inserted chunk when any char in it is a surrogate or an other-symbol character.
 */
package jp.ralrerel.card;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/** 絵文字を入力出来ないEditText */
class NoEmojiEditText extends EditText {

    public NoEmojiEditText(Context context) {
        super(context);
        installFilter();
    }

    public NoEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        installFilter();
    }

    public NoEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        installFilter();
    }

    private void installFilter() {
        this.setFilters(new InputFilter[] {
                new EmojiFilter()
        });
    }

    private class EmojiFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning "" drops the whole insertion, so pasting "ab☺" inserts nothing; returning
            // null keeps the input as given. Characters outside the basic plane are rejected
            // because each char of their surrogate pair is checked.
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE ||
                        type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }

}
