package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a picture from the gallery or the camera and returns RESULT_OK with "filepath": a resized
 * temporary JPEG in the cache (Utils.deleteTempResizedBitmap removes it), or the original path
 * for a GIF. With the "avartar" extra the picture is cropped square by a crop app, if there is one.
 */
public class ImageChooserActivity extends BaseActivity {

    private static final int PICK_IMAGE = 0;
    private static final int CAPTURE_IMAGE = 1;
    private static final int CROP_IMAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_chooser);

        findViewById(R.id.btn_choose_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
            }
        });

        findViewById(R.id.btn_choose_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile()));
                startActivityForResult(i, CAPTURE_IMAGE);
            }
        });
    }

    // Both files are shared with the camera or crop app, so they live in the external cache.
    private File captureFile() {
        return new File(getExternalCacheDir(), "capture.jpg");
    }

    private File cropFile() {
        return new File(getExternalCacheDir(), "avatar_crop.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == CROP_IMAGE) {
            returnPath(cropFile().getAbsolutePath());
            return;
        }

        Uri uri = requestCode == PICK_IMAGE ? data.getData() : Uri.fromFile(captureFile());
        String path = requestCode == PICK_IMAGE ? getPath(uri) : captureFile().getAbsolutePath();

        if (getIntent().getStringExtra("avartar") != null && crop(uri))
            return;

        String filepath = path.toLowerCase().endsWith(".gif") ? path : resize(path);
        if (filepath != null)
            returnPath(filepath);
    }

    private String getPath(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        // A file:// uri has no provider to ask.
        if (cursor == null)
            return uri.getPath();
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    /**
     * Writes a copy of the image at path, at most about 1024 pixels a side, to the cache. Null
     * when it cannot be read; the chooser then stays open.
     */
    private String resize(String path) {
        try {
            Bitmap bitmap = Utils.decodeSampledBitmapFromResourceMemOpt(new FileInputStream(path), 1024, 1024);
            File file = new File(getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Starts a square crop of uri into cropFile(), letting the user choose when several crop apps
     * are installed. Returns false when there is none.
     */
    private boolean crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile()));

        final List<CropOption> options = new ArrayList<CropOption>();
        for (ResolveInfo app : getPackageManager().queryIntentActivities(intent, 0)) {
            CropOption option = new CropOption();
            option.title = app.loadLabel(getPackageManager());
            option.appIntent = new Intent(intent);
            option.appIntent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
            options.add(option);
        }

        if (options.isEmpty())
            return false;

        if (options.size() == 1) {
            startActivityForResult(options.get(0).appIntent, CROP_IMAGE);
            return true;
        }

        CharSequence[] titles = new CharSequence[options.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = options.get(i).title;
        new AlertDialog.Builder(this).setTitle("Choose a crop app")
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(options.get(which).appIntent, CROP_IMAGE);
                    }
                }).show();
        return true;
    }

    private void returnPath(String path) {
        Intent result = new Intent();
        result.putExtra("filepath", path);
        setResult(Activity.RESULT_OK, result);
        finish(true);
    }
}
