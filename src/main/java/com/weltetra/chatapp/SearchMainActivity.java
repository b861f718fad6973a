/*
 * Shows the main search layout and wires its search-all button. The button's click handler is
 * empty, so tapping it has no effect.
 */
package com.weltetra.chatapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.weltetra.chatapp.uk.R;

public class SearchMainActivity extends BaseActivity {

	Button btnSearchAll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_main);
		
		btnSearchAll = (Button) findViewById(R.id.buttonSearchMainAll);
		btnSearchAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
	}//end onCreate

}
