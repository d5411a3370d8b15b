/*
 * A launcher rather than an assertion test: it starts the local test server, points the app's
 * intent-filter URL at it and runs LaunchActivity until that asks for its next activity. It then
 * builds MCPActivity from that intent and reports what the screen shows. printTexts prints the
 * visible texts of the window and of any showing dialog, next to the selected tab, and the decor
 * view is drawn into a PNG under target. The finally block resets shared app state and stops the
 * server even when the launch times out.
 */
package de.garvatia.gtk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.carmodel.AppPrefs;
import app.core.AppStateReset;

import de.garvatia.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn test -Dtest=StartMain): the stand-in server on loopback, then GTKApp and
 * LaunchActivity under Robolectric until MCPActivity shows; prints the visible texts and the
 * selected tab and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            System.out.println("stand-in server: " + server.url());
            // commit writes the preference synchronously, so the value is stored before
            // LaunchActivity is built.
            AppPrefs.getInstance().edit().putString("pg.intent.filter.url", server.pibUrl()).commit();

            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            Intent next = null;
            // Polls for up to 30 s of wall time, running queued main-looper work and then sleeping
            // 20 ms; the loop stops as soon as an intent appears.
            for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(launch).getNextStartedActivity();
            }
            if (next == null) {
                throw new AssertionError("LaunchActivity did not open the main screen");
            }

            // the car carousel scrolls on every frame: frames advance only as the clock is moved
            ShadowChoreographer.setPaused(true);
            MCPActivity main = Robolectric.buildActivity(MCPActivity.class, next).setup().get();
            // Advances the main looper clock by one second so work delayed during start-up has run
            // before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            View root = main.getWindow().getDecorView();
            System.out.println("screen: " + main.getClass().getSimpleName());
            printTexts(root, "  ");
            int selected = main.tabLayout.getSelectedTabPosition();
            // values()[selected] assumes tab positions follow the enum's order; with no selected
            // tab the index is -1 and this throws.
            System.out.println("selected tab: " + selected + " (" + MCPActivity.Section.values()[selected] + ")");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }

            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
            // render real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            // The result of mkdirs is ignored because the directory may already exist.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            AppStateReset.reset();
            server.stop();
        }
    }

    private static void printTexts(View view, String indent) {
        // Hidden subtrees are skipped, since isShown is false when the view or any ancestor is not
        // visible.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; every text gets the same indent whatever its depth in the
        // tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
