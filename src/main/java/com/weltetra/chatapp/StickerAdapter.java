/*
 * Feeds a sticker picker grid from a fixed set of named drawables. The constructor loads and sizes
 * the drawables and sorts their keys into display order. It also shares one click listener that
 * hands the tapped view to ChatActivity.insertSticker, and each sticker button carries its key as
 * the view tag. After the stickers comes one extra position, the backspace slot, whose button is
 * hidden and tagged null.
 */
package com.weltetra.chatapp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.weltetra.chatapp.uk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerAdapter extends BaseAdapter {
	private static final int TYPE_STICKER = 0;
	private static final int TYPE_BACKSPACE = 1;
	private static final int TYPE_MAX_COUNT = TYPE_BACKSPACE + 1;

	private ChatActivity context;
	private View.OnClickListener stickerOCL;
	private List<String> stickersKeys;
	private Map<String, Drawable> stickersMap;

	public StickerAdapter(final ChatActivity context) {
		this.context = context;
		initStickers();

		stickersKeys = new ArrayList<String>(stickersMap.keySet());
		// The keys sort as plain strings: "[sticker1]", "[sticker10]" … "[sticker18]",
		// "[sticker2]" …, with the two gif keys last because 'g' sorts after digits.
		Collections.sort(stickersKeys);
		stickerOCL = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				context.insertSticker(view);
			}
		};
	}
	
	public List<String> getStickerKeys(){
		return stickersKeys;
	}
	public Map<String, Drawable> getStickerMap(){
		return stickersMap;
	}

	@Override
	public int getItemViewType(int position) {
		// With the 20 keys loaded, positions 0 to 19 are stickers and position 20 is the backspace
		// slot.
		return (position < stickersKeys.size() ? TYPE_STICKER : TYPE_BACKSPACE);
	}

	public static int getTypeMaxCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		// One more than the key count, to make room for the backspace slot.
		return stickersKeys.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return stickersKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, and convertView is not reused.
		convertView = context.getLayoutInflater().inflate(
				R.layout.single_sticker, null);

		ImageButton imageButton = (ImageButton) convertView
				.findViewById(R.id.btn_sticker);

		imageButton.setOnClickListener(stickerOCL);

		if (getItemViewType(position) == TYPE_STICKER) {
			imageButton.setImageDrawable(stickersMap
					.get(stickersKeys.get(position)));
			imageButton.setTag(stickersKeys.get(position));
		} else {
			// The backspace slot gets a hidden button with no tag.
			imageButton.setVisibility(View.GONE);
			imageButton.setTag(null);
		}

		return convertView;
	}

	// Loads the sticker drawables and sizes each to 26dp
	private void initStickers() {
		stickersMap = new HashMap<String, Drawable>();
		stickersMap.put("[sticker1]", context.getResources().getDrawable(
				R.drawable.sticker1));
		stickersMap.put("[sticker2]", context.getResources().getDrawable(
				R.drawable.sticker2));
		stickersMap.put("[sticker3]", context.getResources().getDrawable(
				R.drawable.sticker3));
		stickersMap.put("[sticker4]", context.getResources().getDrawable(
				R.drawable.sticker4));
		stickersMap.put("[sticker5]", context.getResources().getDrawable(
				R.drawable.sticker5));
		stickersMap.put("[sticker6]", context.getResources().getDrawable(
				R.drawable.sticker6));
		stickersMap.put("[sticker7]", context.getResources().getDrawable(
				R.drawable.sticker7));
		stickersMap.put("[sticker8]", context.getResources().getDrawable(
				R.drawable.sticker8));
		stickersMap.put("[sticker9]", context.getResources().getDrawable(
				R.drawable.sticker9));
		stickersMap.put("[sticker10]", context.getResources().getDrawable(
				R.drawable.sticker10));
		stickersMap.put("[sticker11]", context.getResources().getDrawable(
				R.drawable.sticker11));
		stickersMap.put("[sticker12]", context.getResources().getDrawable(
				R.drawable.sticker12));
		stickersMap.put("[sticker13]", context.getResources().getDrawable(
				R.drawable.sticker13));
		stickersMap.put("[sticker14]", context.getResources().getDrawable(
				R.drawable.sticker14));
		stickersMap.put("[sticker15]", context.getResources().getDrawable(
				R.drawable.sticker15));
		stickersMap.put("[sticker16]", context.getResources().getDrawable(
				R.drawable.sticker16));
		stickersMap.put("[sticker17]", context.getResources().getDrawable(
				R.drawable.sticker17));
		stickersMap.put("[sticker18]", context.getResources().getDrawable(
				R.drawable.sticker18));
		stickersMap.put("[stickergif_1]", context.getResources().getDrawable(
				R.drawable.stickergif_1));
		stickersMap.put("[stickergif_2]", context.getResources().getDrawable(
				R.drawable.stickergif_2));

		// At density 2.0, 26 * 2 + 0.5 = 52.5, which truncates to 52 px; the added 0.5 rounds to
		// the nearest pixel. The bounds are set on the same drawables that getStickerMap returns,
		// so callers see this size.
		float scale = context.getResources().getDisplayMetrics().density;
		int baseLength = (int) (26.0f * scale + 0.5f);
		for (Drawable sticker : stickersMap.values()) {
			sticker.setBounds(0, 0, baseLength, baseLength);
		}
	}
}
