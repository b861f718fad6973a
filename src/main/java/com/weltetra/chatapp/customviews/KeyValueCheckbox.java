/*
 * A compound row view that pairs a key label with a checkbox. The constructor inflates the layout,
 * reads the key text and the initial checked state from XML attributes, and makes a click anywhere
 * on the row flip the checkbox.
 */
package com.weltetra.chatapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltetra.chatapp.uk.R;

public class KeyValueCheckbox extends RelativeLayout {
	
	private TextView txtKey;
	private CheckBox chkValue;
	
	public KeyValueCheckbox(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		LayoutInflater.from(ctx).inflate(R.layout.button_key_value_checkbox, this, true);
		
		txtKey = (TextView) findViewById(R.id.txt_key);
		chkValue = (CheckBox) findViewById(R.id.chk_value);
		
		// Attributes are read from the KeyValueButton styleable, so this view takes the same key
		// attribute plus valueChecked. When valueChecked is absent the box starts unchecked.
		TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.KeyValueButton, 0, 0);
		
		setKeyText(attributes.getString(R.styleable.KeyValueButton_key));
		chkValue.setChecked(attributes.getBoolean(R.styleable.KeyValueButton_valueChecked, false));
		
		// Clicking anywhere on the row toggles the checkbox
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chkValue.setChecked(!chkValue.isChecked());
			}
		});
	}
	
	public void setKeyText(String text) {
		txtKey.setText(text);
	}
	
	public String getKeyText() {
		return txtKey.getText().toString();
	}
	
	public void setChecked(boolean val) {
		chkValue.setChecked(val);
	}
	public boolean isChecked () {
		return chkValue.isChecked();
	}
	
}
