/*
 * Keeps a parallel list, positions, that maps each list position either to a cursor row or to a
 * day header. buildSections rebuilds it whenever the cursor is swapped or the data changes, and
 * every other override reads through it. Each day is compared only with the previous row, so a
 * cursor that is not ordered by time shows the same day under several headers.
 */
package com.bradero.linkedinChat.helpers;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A cursor adapter that puts a header, inflated from headerLayout (a TextView), before the first
 * message of each day. The day is the part of the time stamp column before " at ". Rows keep the
 * message ids of the cursor; headers have negative ids and cannot be selected.
 */
public abstract class ChatSectionCursorAdapter extends CursorAdapter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private final Context context;
	private final int headerLayout;
	private final int timeStampColumn;
	/** For each list position, the cursor position, or -1 - day index for a header. */
	private final ArrayList<Integer> positions = new ArrayList<Integer>();
	private final ArrayList<String> days = new ArrayList<String>();

	public ChatSectionCursorAdapter(Context context, Cursor c, int headerLayout, int timeStampColumn) {
		super(context, c, 0);
		this.context = context;
		this.headerLayout = headerLayout;
		this.timeStampColumn = timeStampColumn;
		buildSections(c);
	}

	private void buildSections(Cursor c) {
		positions.clear();
		days.clear();
		if (c == null || c.isClosed() || !c.moveToFirst())
			return;
		// Rows with the days A, A, B give positions [-1, 0, 1, -2, 2] and days [A, B].
		do {
			String timeStamp = c.getString(timeStampColumn);
			// A null time stamp groups under the day "". A stamp without " at " uses the whole
			// trimmed string as its day.
			String day = timeStamp == null ? "" : timeStamp.split(" at ")[0].trim();
			if (days.isEmpty() || !days.get(days.size() - 1).equals(day)) {
				days.add(day);
				// -days.size() is taken right after the add, so the first header is -1 and the
				// second -2, and -value - 1 indexes days.
				positions.add(-days.size());
			}
			positions.add(c.getPosition());
		} while (c.moveToNext());
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Rebuilt before super, so getCount already matches the new cursor when super notifies the
		// list.
		buildSections(newCursor);
		return super.swapCursor(newCursor);
	}

	@Override
	public void notifyDataSetChanged() {
		// Covers changes on the same cursor, which do not pass through swapCursor.
		buildSections(getCursor());
		super.notifyDataSetChanged();
	}

	private boolean isHeader(int position) {
		return positions.get(position) < 0;
	}

	@Override
	public int getCount() {
		// A null cursor gives 0 even if positions still holds entries.
		return getCursor() == null ? 0 : positions.size();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getItem(int position) {
		// A header at -2 gives days.get(1); an item asks super for its cursor position, not its
		// list position.
		return isHeader(position) ? days.get(-positions.get(position) - 1) : super.getItem(positions.get(position));
	}

	@Override
	public long getItemId(int position) {
		// ListView may ask past the end while it catches up with a shorter list; CursorAdapter
		// answers 0 there.
		if (position >= positions.size())
			return 0;
		// Header ids are -1, -2 and so on; items keep the cursor's own row ids.
		return isHeader(position) ? positions.get(position) : super.getItemId(positions.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isHeader(position))
			return super.getView(positions.get(position), convertView, parent);
		// Reusing convertView is sound because getItemViewType separates the two types, so a
		// header is only recycled into a header.
		TextView header = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(headerLayout, parent, false));
		header.setText((String) getItem(position));
		return header;
	}
}
