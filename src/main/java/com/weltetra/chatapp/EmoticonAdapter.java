/*
 * Backs a grid of emoticon buttons for the chat screen: one button per emoticon code in sorted
 * code order, plus a final backspace button. Each button's tag carries its code, or null for
 * backspace, and every click passes the button to the activity's insertEmoticon. The
 * code-to-drawable map is built once in the constructor, with bounds scaled to the screen density.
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

public class EmoticonAdapter extends BaseAdapter {	
	private ChatActivity context;
	private List<String> emoticonsKeys;
	private Map<String, Drawable> emoticonsMap;
	private View.OnClickListener emoticonOCL;
	
	private static final int TYPE_EMOTICON = 0;
	private static final int TYPE_BACKSPACE = 1;
	/**
	 * Two view types, so the count is the last type plus one.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_BACKSPACE + 1;
	
	public EmoticonAdapter(ChatActivity ctx) {
		context = ctx;
		initEmoticons();
		// Keys sort as strings; zero-padding keeps "[smiley02]" before "[smiley10]".
		emoticonsKeys = new ArrayList<String>(emoticonsMap.keySet());
		Collections.sort(emoticonsKeys);
		emoticonOCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.insertEmoticon(v);
			}
		};
	}
	
	public List<String> getEmoticonKeys() { return emoticonsKeys; }
	
	public Map<String, Drawable> getEmoticonMap() { return emoticonsMap; }
	
	@Override
	public int getItemViewType(int position) {
		// With 17 keys, positions 0 to 16 are emoticons and position 17 is backspace.
		return position < emoticonsKeys.size() ? TYPE_EMOTICON : TYPE_BACKSPACE;
	}

	public static int getTypeMaxCount() {
	    return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getCount() {
		return emoticonsKeys.size() + 1; // +1 for backspace
	}

	@Override
	public Object getItem(int position) {
		return emoticonsKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call; convertView is not reused.
		View v = context.getLayoutInflater().inflate(R.layout.single_emoticon, null);
		ImageButton btnEmoticon = (ImageButton)v.findViewById(R.id.btn_emoticon);
		btnEmoticon.setOnClickListener(emoticonOCL);
		if (getItemViewType(position) == TYPE_EMOTICON) {
			btnEmoticon.setImageDrawable(emoticonsMap.get(emoticonsKeys.get(position)));
			btnEmoticon.setTag(emoticonsKeys.get(position));
		} else { // backspace				
			btnEmoticon.setImageResource(android.R.drawable.ic_input_delete);
			btnEmoticon.setTag(null);
		}
		btnEmoticon.setOnClickListener(emoticonOCL);
		return v;
	}
	
	private void initEmoticons() {
		emoticonsMap = new HashMap<String, Drawable>();
		emoticonsMap.put("[smiley01]", context.getResources().getDrawable(R.drawable.smiley01));
		emoticonsMap.put("[smiley02]", context.getResources().getDrawable(R.drawable.smiley02));
		emoticonsMap.put("[smiley03]", context.getResources().getDrawable(R.drawable.smiley03));
		emoticonsMap.put("[smiley04]", context.getResources().getDrawable(R.drawable.smiley04));
		emoticonsMap.put("[smiley05]", context.getResources().getDrawable(R.drawable.smiley05));
		emoticonsMap.put("[smiley06]", context.getResources().getDrawable(R.drawable.smiley06));
		emoticonsMap.put("[smiley07]", context.getResources().getDrawable(R.drawable.smiley07));
		emoticonsMap.put("[smiley08]", context.getResources().getDrawable(R.drawable.smiley08));
		emoticonsMap.put("[smiley09]", context.getResources().getDrawable(R.drawable.smiley09));
		emoticonsMap.put("[smiley10]", context.getResources().getDrawable(R.drawable.smiley10));
		emoticonsMap.put("[smiley11]", context.getResources().getDrawable(R.drawable.smiley11));
		emoticonsMap.put("[smiley12]", context.getResources().getDrawable(R.drawable.smiley12));
		emoticonsMap.put("[smiley13]", context.getResources().getDrawable(R.drawable.smiley13));
		emoticonsMap.put("[smiley14]", context.getResources().getDrawable(R.drawable.smiley15));
		emoticonsMap.put("[smiley15]", context.getResources().getDrawable(R.drawable.smiley16));
		emoticonsMap.put("[smiley16]", context.getResources().getDrawable(R.drawable.smiley17));
		emoticonsMap.put("[smiley17]", context.getResources().getDrawable(R.drawable.smiley18));
		// Each drawable gets a square of 26 dp rounded to pixels; at density 1.5, 26 × 1.5 + 0.5 =
		// 39.5 truncates to 39 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) (26 * scale + 0.5f); 
		for (Drawable d : emoticonsMap.values()) {
			d.setBounds(0, 0, pixels, pixels);
		}
	}
}
