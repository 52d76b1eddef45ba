/*
 * Tests TouchTracker, which keeps the pointers of a MotionEvent stream in four slots. Each test
 * feeds update a sequence of built events, each listing every pointer still down. It then calls
 * fillCoordinates and checks the slot findSlot reports, the coordinates written for that slot, and
 * the action update returns. A pointer going down comes back as ACTION_DOWN, a pointer lifting as
 * ACTION_UP, and a fifth pointer as ACTION_CANCEL.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchTrackerTest {
    /**
     * Builds an event with one pointer per entry of points. The ids default to each pointer's
     * array index, so they are passed only where an id differs from its position, as after a
     * middle pointer lifts.
     */
    private static MotionEvent event(int action, float[][] points, int... ids) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids.length > 0 ? ids[i] : i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(0, 0, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pointersTakeSlotsInOrderAndFreeThemOnUp() {
        TouchTracker tracker = new TouchTracker();
        float[] x = new float[4], y = new float[4];
        assertEquals(MotionEvent.ACTION_DOWN, tracker.update(event(MotionEvent.ACTION_DOWN, new float[][] {{10, 20}})));
        tracker.fillCoordinates(x, y);
        // With nothing held, the first pointer takes slot 0, and fillCoordinates writes its x into
        // x[0].
        assertEquals(0, tracker.findSlot());
        assertEquals(10f, x[0], 0f);

        // The index of the pointer that changed goes in the bits above ACTION_POINTER_INDEX_SHIFT;
        // here it is index 1, the second pointer.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertEquals(MotionEvent.ACTION_DOWN, tracker.update(event(pointerDown, new float[][] {{10, 20}, {30, 40}})));
        tracker.fillCoordinates(x, y);
        assertEquals(1, tracker.findSlot());
        assertEquals(30f, x[1], 0f);
        assertEquals(40f, y[1], 0f);

        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertEquals(MotionEvent.ACTION_UP, tracker.update(event(pointerUp, new float[][] {{10, 20}, {30, 40}})));
        tracker.fillCoordinates(x, y);
        // The lifted pointer's slot is free again, so a new pointer takes it.
        assertEquals(MotionEvent.ACTION_DOWN, tracker.update(event(pointerDown, new float[][] {{10, 20}, {50, 60}})));
        tracker.fillCoordinates(x, y);
        assertEquals(1, tracker.findSlot());
    }

    @Test
    public void aFifthPointerCancelsWithStateUnchanged() {
        TouchTracker tracker = new TouchTracker();
        tracker.update(event(MotionEvent.ACTION_DOWN, new float[][] {{1, 1}}));
        float[][] five = {{1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}};
        // Index 4 is a fifth pointer, one more than the four slots, so update cancels.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertEquals(MotionEvent.ACTION_CANCEL, tracker.update(event(pointerDown, five)));
        // The cancel leaves the single pointer already tracked in place.
        assertEquals(1, tracker.getPointerCount());
    }

    /** A pointer lifted from a slot above the count of pointers left frees it, so the next pointer takes it. */
    @Test
    public void aLiftedPointerFreesItsSlotWhateverTheCountLeft() {
        TouchTracker tracker = new TouchTracker();
        float[] x = new float[4], y = new float[4];
        int down = MotionEvent.ACTION_POINTER_DOWN, up = MotionEvent.ACTION_POINTER_UP, shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float[][] three = {{1, 1}, {2, 2}, {3, 3}};
        tracker.update(event(MotionEvent.ACTION_DOWN, new float[][] {three[0]}));
        tracker.fillCoordinates(x, y);
        tracker.update(event(down | (1 << shift), new float[][] {three[0], three[1]}));
        tracker.fillCoordinates(x, y);
        tracker.update(event(down | (2 << shift), three));
        tracker.fillCoordinates(x, y);
        // The middle pointer (slot 1) lifts, then the third one (slot 2), leaving two and then one.
        tracker.update(event(up | (1 << shift), three));
        tracker.fillCoordinates(x, y);
        // Once the middle pointer is gone, ids 0 and 2 sit at indices 0 and 1, so the ids are
        // given explicitly. Lifting index 1 frees slot 2, although only one pointer is left.
        tracker.update(event(up | (1 << shift), new float[][] {three[0], three[2]}, 0, 2));
        tracker.fillCoordinates(x, y);
        // Id 1 takes slot 1, which was freed when the middle pointer lifted.
        tracker.update(event(down | (1 << shift), new float[][] {three[0], three[1]}));
        tracker.fillCoordinates(x, y);
        // The new id 5 finds slots 0 and 1 held, so it takes slot 2, which is free again.
        tracker.update(event(down | (2 << shift), three, 0, 1, 5));
        tracker.fillCoordinates(x, y);
        assertEquals(2, tracker.findSlot());
    }
}
