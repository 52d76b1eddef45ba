/*
 * Maps Android multi-touch events onto four fixed slots keyed by pointer id. update must run first
 * for each event: it collapses the pointer-specific down and up actions into ACTION_DOWN and
 * ACTION_UP, and it files a new pointer into the first free slot. fillCoordinates then writes
 * coordinates slot by slot and frees slots on release, and findSlot gives the slot of the pointer
 * that acted.
 */
package jp.ralrerel.card;

import android.view.MotionEvent;

class TouchTracker {

	// マルチタッチ対応
	private int actionIndex;
	private int action;
	private int pointerCount;
	private int pointerId;
	private int[] pointerIds = new int[4];
	private MotionEvent event;

	public TouchTracker() {
		for ( int i = 0; i < 4; i++ ) {
			pointerIds[i] = -1;
		}
	}

	private int findIndex(int index) {
		for ( int i = 0; i < pointerCount; i++ ) {
			if ( event.getPointerId( i ) == pointerIds[index] ) {
				return i;
			}
		}
		// A slot whose id is absent from the event, including an empty slot holding -1, reads the
		// coordinates at index 0.
		return 0;
	}

	public int update(MotionEvent pEvent) {
		event = pEvent;
		actionIndex = ( pEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		action = ( this.event.getAction() & MotionEvent.ACTION_MASK );
		switch ( action ) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			action = MotionEvent.ACTION_DOWN;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			action = MotionEvent.ACTION_UP;
			break;
		case MotionEvent.ACTION_MOVE:
			action = MotionEvent.ACTION_MOVE;
			break;
		}
		// With more than four pointers this returns 3 and keeps pointerCount, pointerId and the
		// slots from the previous event.
		if ( event.getPointerCount() > 4 ) return 3;
		pointerCount = event.getPointerCount();
		pointerId = event.getPointerId( actionIndex );
		if ( action == MotionEvent.ACTION_DOWN ) {
			for ( int i = 0; i < 4; i++ ) {
				if ( pointerIds[i] == -1 ) {
					pointerIds[i] = pointerId;
					break;
				}
			}
		}
		return action;
	}

	public void fillCoordinates(float[] x, float[] y) {
		for ( int i = 0; i < pointerCount; i++ ) {
			x[i] = event.getX( findIndex( i ) );
			y[i] = event.getY( findIndex( i ) );
		}
		if ( action == MotionEvent.ACTION_UP ) {
			for ( int i = 0; i < 4; i++ ) {
				if ( pointerIds[i] == pointerId ) {
					pointerIds[i] = -1;
					break;
				}
			}
			// When the last pointer lifts, every slot is cleared.
			if ( pointerCount == 1 ) {
				for ( int i = 0; i < 4; i++ ) {
					pointerIds[i] = -1;
				}
			}
		}
	}

	public int findSlot() {
		for ( int i = 0; i < 4; i++ ) {
			if ( pointerId == pointerIds[i] ) return i;
		}
		return 0;
	}

	public int getPointerCount() {
		return pointerCount;
	}
}
