/*
 * Keeps its own logical position and maps it onto the wrapped cursor, skipping hiddenPosition:
 * logical rows at or after it read the row one further on. Every move method goes through
 * moveToPosition, so the two positions always stay in step.
 */
package com.bradero.linkedinChat.helpers;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Shows a cursor without the row at hiddenPosition, so a swiped row leaves the list at once,
 * before the database delete reloads it.
 */
public class SwipeToDeleteCursorWrapper extends CursorWrapper {
	private final int hiddenPosition;
	/**
	 * -1 is before the first row, as in any cursor.
	 */
	private int position = -1;

	public SwipeToDeleteCursorWrapper(Cursor cursor, int hiddenPosition) {
		super(cursor);
		this.hiddenPosition = hiddenPosition;
	}

	@Override
	public int getCount() {
		// One row fewer than the wrapped cursor, for the hidden one.
		return super.getCount() - 1;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean moveToPosition(int newPosition) {
		int count = getCount();
		if (newPosition >= count) {
			// Past the end, the wrapped cursor is also parked after its last row, so column reads
			// fail as they would past the end.
			position = count;
			super.moveToPosition(super.getCount());
			return false;
		}
		if (newPosition < 0) {
			position = -1;
			super.moveToPosition(-1);
			return false;
		}
		position = newPosition;
		// With hiddenPosition 2 over rows 0–4, logical rows 0 and 1 read rows 0 and 1, and logical
		// rows 2 and 3 read rows 3 and 4.
		return super.moveToPosition(newPosition < hiddenPosition ? newPosition : newPosition + 1);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(position + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(position + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}

	@Override
	public boolean isFirst() {
		return position == 0 && getCount() > 0;
	}

	@Override
	public boolean isLast() {
		return position == getCount() - 1 && getCount() > 0;
	}

	@Override
	public boolean isBeforeFirst() {
		return getCount() == 0 || position == -1;
	}

	@Override
	public boolean isAfterLast() {
		return getCount() == 0 || position == getCount();
	}
}
