/*
 * Checks that the edit field keeps letters, spaces and kana, while an emoji and a symbol appended
 * afterwards are refused and leave its text as it was.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoEmojiEditTextTest {
    @Test
    public void emojiAndSymbolsAreRefusedWhilePlainAndJapaneseTextIsKept() {
        NoEmojiEditText field = new NoEmojiEditText(RuntimeEnvironment.getApplication());
        field.setText("ABC たろう");
        assertEquals("ABC たろう", field.getText().toString());
        // A surrogate pair appended through the Editable; after it and the one-char symbol, the
        // text must still equal the line set above.
        field.getText().append("\uD83D\uDE00");
        field.getText().append("\u2602");
        assertEquals("ABC たろう", field.getText().toString());
    }
}
