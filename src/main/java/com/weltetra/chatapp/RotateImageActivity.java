/*
 * Shows a small preview of the image file named by the launching intent's "filepath" extra, and
 * lets the user rotate it by 90 degrees in either direction before returning. Each rotation saves
 * a rotated temporary version through Utils and also rotates the in-memory preview, so the display
 * follows. Send returns RESULT_OK with the same path. Back returns RESULT_CANCELED and deletes the
 * temporary resized bitmap for that path.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;

import java.io.File;

public class RotateImageActivity extends BaseActivity {

	/**
	 * The preview currently shown; it is replaced on every rotation.
	 */
	private Bitmap photo;
	private ImageView imageView;
	private String filepath;

	private Button btnSend, btnBack, btnRotateLeft, btnRotateRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rotate_image);

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_top_rotate_image);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		btnSend = (Button) findViewById(R.id.btnSend);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnRotateLeft = (Button) findViewById(R.id.btnRotateLeft);
		btnRotateRight = (Button) findViewById(R.id.btnRotateRight);
		imageView = (ImageView) findViewById(R.id.imageViewTester);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// The caller receives the path it passed in, not a new one.
				returnIntent.putExtra("filepath", filepath);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
				overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
			}
		});

		btnRotateLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A left turn uses -90 and a right turn uses 90.
				Utils.saveTempRotatedBitmap(photo, filepath, -90);
				photo = Utils.rotateBitmap(photo, -90f);
				imageView.setImageBitmap(photo);
			}
		});

		btnRotateRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.saveTempRotatedBitmap(photo, filepath, 90);
				photo = Utils.rotateBitmap(photo, 90f);
				imageView.setImageBitmap(photo);
			}
		});

		// The listeners are registered before these fields are set, but they cannot fire until
		// onCreate returns.
		filepath = getIntent().getStringExtra("filepath");
		photo = getPreview(filepath);
		imageView.setImageBitmap(photo);
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		Utils.deleteTempResizedBitmap(filepath);
		finish();
		overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
		
	}

	/**
	 * Decodes in two passes. The first pass reads only the image dimensions and allocates no
	 * pixels; if the file cannot be read as an image, the dimensions are -1 and this returns null,
	 * leaving the view empty. The second pass uses a sample size computed for a 120x120 target.
	 * For example, a sample size of 4 decodes a 2000x1000 file to about 500x250.
	 */
	public Bitmap getPreview(String path) {
		File image = new File(path);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), bounds);
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
			return null;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// sample size is derived from the measured image dimensions
		opts.inSampleSize = Utils.calculateInSampleSize(bounds, 120, 120);
		return BitmapFactory.decodeFile(image.getPath(), opts);
	}
}
