/*
 * Checks that DrawableIds.findDrawable maps mixed-case asset file names to their lower-case
 * drawable or raw resource ids, and unknown names to -1.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourceLookupTest {
    @Test
    public void namesMapToTheirResourcesAndUnknownNamesToMinusOne() {
        assertEquals(R.drawable.andup_i2x, DrawableIds.findDrawable("AndUp-i2x.png"));
        assertEquals(R.drawable.trampframenm, DrawableIds.findDrawable("TrampFrameNM.gif"));
        assertEquals(R.raw.main3, DrawableIds.findDrawable("Main3.mld"));
        // AndUp.png finds nothing, though AndUp-i2x.png does.
        assertEquals(-1, DrawableIds.findDrawable("AndUp.png"));
    }
}
