package host;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.SplashActivity;
import com.weltetra.chatapp.gcm.GCMUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import chatserver.ChatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the app here: Robolectric stands in for the device. It starts the replacement
 * server, points the app at it, launches SplashActivity through the manifest's ChatApp, lets
 * the splash timer run and saves a screenshot of the screen it reaches (start.png, or the
 * file named by -Dscreenshot=...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ChatApp.SERVER_DOMAIN = ChatServer.start().url();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A device runs the services the app starts (GCM registration at start).
        for (Intent service; (service = shadowOf(screen.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().startCommand(0, 1);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        if (next != null) {
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = screen.getWindow().getDecorView().getRootView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = System.getProperty("screenshot", "start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + screen.getClass().getName() + "; push registration id: "
                + GCMUtilities.REG_ID + "; screenshot: " + file);
    }
}
