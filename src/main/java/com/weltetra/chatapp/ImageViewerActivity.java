package com.weltetra.chatapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.weltetra.chatapp.uk.R;

/**
 * Shows the image at the "uri" extra (SERVER_DOMAIN/media/name) full-screen; a tap closes it.
 */
public class ImageViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        getActionBar().hide();

        String uri = getIntent().getStringExtra("uri");
        ImageView image = (ImageView) findViewById(R.id.img_viewer);

        // setImage takes ChatApp's cached bitmap for the name, else downloads /media/name.
        ImageDownloadTask.setImage(uri.substring(uri.indexOf("/media/") + 7), image, true);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });
    }
}
