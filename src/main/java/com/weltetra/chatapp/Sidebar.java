package com.weltetra.chatapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The A-Z index bar beside a contact list. Touching a letter moves the list to the first row
 * whose name starts with it; '#' moves it to the top. The list's adapter must be a SectionIndexer
 * that takes the letter's character code as the section.
 */
public class Sidebar extends View {
	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private ListView list;
	private Paint paint;

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView list) {
		this.list = list;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float letterHeight = (float) getHeight() / LETTERS.length;
		paint.setTextSize(letterHeight * 0.8f);
		for (int i = 0; i < LETTERS.length; i++)
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, letterHeight * (i + 1) - letterHeight * 0.2f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			if (index < 0)
				index = 0;
			if (index >= LETTERS.length)
				index = LETTERS.length - 1;
			// The indexers return -1 when no name starts with the letter; the list then stays.
			int position = ((SectionIndexer) list.getAdapter()).getPositionForSection(LETTERS[index]);
			if (position != -1)
				list.setSelection(position);
		}
		return true;
	}
}
