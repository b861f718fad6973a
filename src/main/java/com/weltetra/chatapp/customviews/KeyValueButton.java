/*
 * A compound row view that inflates a layout holding two text views, fills them from the key and
 * value XML attributes, and then exposes getters and setters for both texts.
 */
package com.weltetra.chatapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltetra.chatapp.uk.R;

public class KeyValueButton extends RelativeLayout {
	
	private TextView txtKey;
	private TextView txtValue;
	/**
	 * Inflation must come first, because findViewById only finds the two text views after the
	 * layout is attached to this view. An unset attribute yields null, which shows as empty text.
	 */
	public KeyValueButton(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		LayoutInflater.from(ctx).inflate(R.layout.button_key_value, this, true);
		
		txtKey = (TextView) findViewById(R.id.txt_key);
		txtValue = (TextView) findViewById(R.id.txt_value);
		
		TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.KeyValueButton, 0, 0);
		
		setKeyText(attributes.getString(R.styleable.KeyValueButton_key));
		setValueText(attributes.getString(R.styleable.KeyValueButton_value));
	}
	
	public void setKeyText(String text) {
		txtKey.setText(text);
	}
	
	public String getKeyText() {
		return txtKey.getText().toString();
	}
	
	public void setValueText(String text) {
		txtValue.setText(text);
	}
	
	public String getValueText() {
		return txtValue.getText().toString();
	}
	
}
