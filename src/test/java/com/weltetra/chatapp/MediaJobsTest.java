/*
 * Robolectric tests for picking, rotating, viewing and downloading images and voice files.
 * Pictures are written into the app's own directories with ProfileJobsTest.picture or as raw
 * bytes, uploaded through the app's WebService when a server copy is needed, and then handed to
 * ImageChooserActivity, RotateImageActivity, ImageViewerActivity, ImageDownloadTask or a
 * ChatActivity. Results are read back from the activities' result intents, from the files on disk
 * measured with BitmapFactory, and from the in-memory bitmap map that ChatApp keeps by server file
 * name. MediaProvider is registered under the media store authority in the camera test only.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaJobsTest extends AppTest {

    /**
     * With inJustDecodeBounds set, decodeFile reads only the image header and fills outWidth and
     * outHeight without building a bitmap, so the returned options give a file's size without
     * loading its pixels.
     */
    private static BitmapFactory.Options size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    /**
     * Returns the name the server gave the uploaded file; tests join it to SERVER_DOMAIN +
     * "/media/" for a URL and use it as the key of the bitmap map and of local files.
     */
    private static String upload(File f) {
        return WebService.GetService().uploadFile(f.getPath()).data.toString();
    }

    /**
     * The device's media provider: for an app that targets an SDK before 30, the system scans a
     * file:// camera output into it before the camera starts. This one answers with the file's
     * URI; the rest of a provider is the contacts stand-in's.
     */
    public static class MediaProvider extends ContactJobsTest.PhoneContacts {
        /**
         * Every call, whatever its method name, answers with the file URI of the path passed as
         * arg, under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    @Test
    public void pickAPictureWithTheCamera() throws Exception {
        // Registered under MediaStore.AUTHORITY before the click, so calls the chooser makes to
        // the media provider reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
        chooser.findViewById(R.id.btn_choose_camera).performClick();
        Intent capture = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The chooser picks the output file itself and passes it as EXTRA_OUTPUT; the test writes
        // a picture there in the camera's place.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ProfileJobsTest.picture(shot.getParentFile(), shot.getName());
        // The camera's result carries no data intent, so the chooser must find the shot through
        // the output path it chose.
        shadowOf(chooser).receiveResult(capture, Activity.RESULT_OK, null);

        String path = shadowOf(chooser).getResultIntent().getStringExtra("filepath");
        // The returned path lies under the cache directory and the file there decodes to a width
        // of 40.
        assertTrue(path.startsWith(ChatApp.getApp().getCacheDir().getPath()));
        assertEquals(40, size(path).outWidth);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void gifsAreKeptAndAvatarsAreCropped() throws Exception {
        File gif = new File(ChatApp.getApp().getFilesDir(), "anim.gif");
        // Only the six-byte GIF header, with no image data behind it.
        Files.write(gif.toPath(), "GIF89a".getBytes());
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
        chooser.findViewById(R.id.btn_choose_gallery).performClick();
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(gif)));
        // The GIF's own path comes back unchanged, so a GIF is neither copied nor re-encoded.
        assertEquals(gif.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("filepath"));

        File photo = ProfileJobsTest.picture(ChatApp.getApp().getFilesDir(), "me.png");
        ResolveInfo cropApp = new ResolveInfo();
        cropApp.activityInfo = new ActivityInfo();
        cropApp.activityInfo.packageName = "crop.app";
        cropApp.activityInfo.name = "crop.app.Crop";
        // The crop intent resolves only for this action, data and type, so the chooser's intent
        // must match all three for the registered crop app to be found.
        shadowOf(ChatApp.getApp().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(photo), "image/*"), cropApp);
        // The "avartar" extra, given as the string "true", makes a picked picture go to cropping
        // before the chooser returns.
        chooser = Robolectric.buildActivity(ImageChooserActivity.class,
                new Intent(ChatApp.getApp(), ImageChooserActivity.class).putExtra("avartar", "true")).setup().get();
        chooser.findViewById(R.id.btn_choose_gallery).performClick();
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(chooser).getNextStartedActivity();
        // The crop intent names the component of the app the package manager resolved.
        assertEquals(new ComponentName("crop.app", "crop.app.Crop"), crop.getComponent());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, null);
        // The returned path is the crop's EXTRA_OUTPUT, the file the crop app was told to write.
        assertEquals(cropped.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("filepath"));
    }

    @Test
    public void rotateAPictureOrCancel() throws Exception {
        String path = ProfileJobsTest.picture(ChatApp.getApp().getCacheDir(), "image_1.png").getPath();
        Intent i = new Intent(ChatApp.getApp(), RotateImageActivity.class).putExtra("filepath", path);
        RotateImageActivity rotate = Robolectric.buildActivity(RotateImageActivity.class, i).setup().get();
        // A quarter turn swaps the sides, and the result is written back to the same path, so the
        // file now reads 20 wide and 40 high.
        rotate.findViewById(R.id.btnRotateRight).performClick();
        assertEquals(20, size(path).outWidth);
        assertEquals(40, size(path).outHeight);
        rotate.findViewById(R.id.btnSend).performClick();
        assertEquals(path, shadowOf(rotate).getResultIntent().getStringExtra("filepath"));

        // Built again with the same intent and path; backing out cancels and deletes the file at
        // that path.
        rotate = Robolectric.buildActivity(RotateImageActivity.class, i).setup().get();
        rotate.findViewById(R.id.btnBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rotate).getResultCode());
        assertFalse(new File(path).exists());
    }

    @Test
    public void viewAPictureFullScreen() throws Exception {
        final String name = upload(ProfileJobsTest.picture(ChatApp.getApp().getCacheDir(), "p.png"));
        // The viewer gets the full URL, while the bitmap map is keyed by the bare server name.
        Intent i = new Intent(ChatApp.getApp(), ImageViewerActivity.class).putExtra("uri", ChatApp.SERVER_DOMAIN + "/media/" + name);
        final ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, i).setup().get();
        final ImageView image = (ImageView) viewer.findViewById(R.id.img_viewer);
        waitUntil(() -> ChatApp.getApp().getBitmaps().containsKey(name));
        assertEquals(40, ChatApp.getApp().getBitmaps().get(name).getWidth());
        assertNotNull(image.getDrawable());
        // A tap on the image closes the viewer.
        image.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void imagesAreCachedInFilesForLaterLoads() throws Exception {
        final String kept = upload(ProfileJobsTest.picture(ChatApp.getApp().getCacheDir(), "a.png"));
        final String notKept = upload(ProfileJobsTest.picture(ChatApp.getApp().getCacheDir(), "b.png"));
        ImageView a = new ImageView(ChatApp.getApp()), b = new ImageView(ChatApp.getApp());
        // The third argument decides whether the download is also saved as a file named after the
        // image: true for kept, false for notKept.
        ImageDownloadTask.setImage(kept, a, true);
        ImageDownloadTask.setImage(notKept, b, false);
        // Waits for the kept file to have content and for the other image to reach the in-memory
        // map, the only place it is stored.
        waitUntil(() -> ChatApp.getApp().getFileStreamPath(kept).length() > 0 && ChatApp.getApp().getBitmaps().containsKey(notKept));
        assertFalse(ChatApp.getApp().getFileStreamPath(notKept).exists());
        // a finished download lets go of its view
        assertFalse(ImageDownloadTask.tasks.containsKey(a) || ImageDownloadTask.tasks.containsKey(b));

        // Later, with the server out of reach, the kept file is used.
        ChatApp.getApp().getBitmaps().clear();
        // Nothing listens on port 1 of localhost, so with the in-memory map cleared the kept image
        // can only come from its saved file.
        ChatApp.SERVER_DOMAIN = "http://localhost:1";
        ImageDownloadTask.setImage(kept, new ImageView(ChatApp.getApp()), true);
        waitUntil(() -> ChatApp.getApp().getBitmaps().containsKey(kept));
    }

    /** Messages another account sent me, shown in the chat screen. */
    private static ListView chatWith(String[] texts, String[] files) throws Exception {
        String me = logIn();
        String otherToken = register(newName(), "pw");
        // Every message comes from the same other account, so the chat id returned for the last
        // one identifies the chat holding them all; texts and files are paired by index and must
        // be of equal length, with null for a text-only message.
        int chatId = 0;
        for (int k = 0; k < texts.length; k++)
            chatId = PushJobsTest.messageFrom(otherToken, me, texts[k], files[k]);
        // Reloads my info after the messages are on the server and before the ChatActivity is
        // built.
        PushJobsTest.loadMyInfo();
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(ChatApp.getApp(), ChatActivity.class).putExtra("chat_id", chatId)).setup().get();
        final ListView list = (ListView) chat.findViewById(R.id.list_messages);
        // Returns only once every message is in the adapter.
        waitUntil(() -> list.getAdapter().getCount() == texts.length);
        return list;
    }

    private static View row(ListView list, int k) {
        // Builds a fresh row with no view to reuse, so the result does not depend on which rows
        // the list has laid out.
        return list.getAdapter().getView(k, null, list);
    }

    private static boolean hasPicture(View row) {
        // The message text must be a Spanned, or the cast fails; emoticons and still stickers
        // appear in it as ImageSpans.
        CharSequence text = ((TextView) row.findViewById(R.id.message_text)).getText();
        return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length > 0;
    }

    private static String page(View row) {
        // The URL last loaded into the row's WebView, the view used for animated pictures.
        return shadowOf((WebView) row.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    @Test
    public void gifsEmoticonsAndStickersShowInMessages() throws Exception {
        File gif = new File(ChatApp.getApp().getCacheDir(), "sent.gif");
        Files.write(gif.toPath(), "GIF89a".getBytes());
        String gifName = upload(gif);
        String photo = upload(ProfileJobsTest.picture(ChatApp.getApp().getCacheDir(), "p.png"));
        // Six messages paired with six files: a GIF sticker, an emoticon with text, a still
        // sticker, an uploaded GIF, plain text and an uploaded photo.
        ListView list = chatWith(new String[] { "[stickergif_1]", "[smiley01] hi", "[sticker3]", "", "what a gift!", "" },
                new String[] { null, null, null, gifName, null, photo });
        // A GIF sticker loads from the app's assets, and an uploaded GIF loads from the server's
        // media path.
        assertEquals("file:///android_asset/stickergif_1.gif", page(row(list, 0)));
        assertTrue(hasPicture(row(list, 1)));
        assertTrue(hasPicture(row(list, 2)));
        assertEquals(ChatApp.SERVER_DOMAIN + "/media/" + gifName, page(row(list, 3)));
        assertEquals("what a gift!", ((TextView) row(list, 4).findViewById(R.id.message_text)).getText().toString());
        // the sticker's row, reused for a photo, shows no sticker
        View reused = list.getAdapter().getView(5, row(list, 0), list);
        assertEquals(View.GONE, reused.findViewById(R.id.wv).getVisibility());
    }

    @Test
    public void voiceMessagesAreDownloadedForPlayback() throws Exception {
        // Every MediaPlayer reports 12000 ms for any source, and each one created is collected so
        // its final state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File voice = new File(ChatApp.getApp().getCacheDir(), "voice.3gp");
        Files.write(voice.toPath(), new byte[] { 1, 2, 3, 4 });
        final String name = upload(voice);
        ListView list = chatWith(new String[] { "" }, new String[] { name });
        final File local = ChatApp.getApp().getFileStreamPath(name);
        // The voice file is saved under its server name in the app's files; the wait is for its 4
        // bytes, which are then compared with the uploaded file.
        waitUntil(() -> local.length() == 4);
        assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(local.toPath()));
        // 12000 ms is shown as whole seconds followed by a double quote: 12".
        assertEquals("12\"", ((TextView) row(list, 0).findViewById(R.id.txtAudioDuration)).getText().toString());
        // the players that read the length are let go
        for (ShadowMediaPlayer p : players)
            assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }
}
