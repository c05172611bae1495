/*
 * Builds one app screen under Robolectric and drives three parts in turn: the video view
 * controller, the subtitle renderer and the licence manager, printing what each reports. The
 * subtitle JSON and the Base64 protection header come from the files named by the subtitle and
 * header system properties. The drawn layout is saved as a PNG under target. The licence step runs
 * against a local LicenseServerStandIn, whose received requests are counted at the end. Native
 * graphics mode lets the layout be drawn into a real bitmap.
 */
package com.telvinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.telvinex.OSMPLicenseManager.DrmLicenseManager;
import com.telvinex.OSMPLicenseManager.VOOSMPLicenseManager;
import com.telvinex.OSMPSubTitle.VOSubtitleRender;
import com.telvinex.OSMPUtils.voOSRect;
import com.telvinex.OSMPUtils.voSurfaceView;
import com.telvinex.OSMPUtils.voVideoViewController;
import com.telvinex.stubs.EngineStandIn;
import com.telvinex.stubs.LicenseServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * An app screen that uses the three parts, with Robolectric as the host (see README):
 * -Dsubtitle=FILE is the engine's subtitle JSON, -Dheader=FILE a Base64 PlayReady object.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenExample {

    @Test
    public void run() throws Exception {
        // Both files are read whole as UTF-8; if either property is missing, Paths.get throws a
        // NullPointerException before anything else runs.
        String subtitle = new String(Files.readAllBytes(Paths.get(System.getProperty("subtitle"))), StandardCharsets.UTF_8);
        // The header text is trimmed so that a trailing newline does not end up in the bytes
        // handed to the engine; those bytes are still the Base64 text, not decoded.
        byte[] header = new String(Files.readAllBytes(Paths.get(System.getProperty("header"))), StandardCharsets.UTF_8)
                .trim().getBytes(StandardCharsets.UTF_8);

        // The screen: a video view in a layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.DKGRAY);
        voSurfaceView video = new voSurfaceView(activity);
        video.setBackgroundColor(Color.BLACK);
        // The view starts at 320x180; the print below shows whatever size it has after the
        // controller's calls.
        layout.addView(video, new FrameLayout.LayoutParams(320, 180));
        activity.setContentView(layout);

        // The video view follows the engine's destination box and reports to the player.
        voVideoViewController controller = new voVideoViewController().withContext(activity)
                .withSurfaceView(video, video.getHolder()).setVideoSize(1280, 720);
        // Prints each parameter the controller sends toward the player and answers 0 to every one.
        controller.setViewChangeListener(new voVideoViewController.onViewChangeListener() {
            public int onSetParam(long paramID, Object pParam) {
                System.out.println("player receives param " + paramID + ": " + pParam);
                return 0;
            }

            public void onOtherViewsChange() {
                System.out.println("player: other views change");
            }
        });
        // Display size and destination box are both 640x360, so the box covers the whole display;
        // parameter 4135 is then sent with a null value.
        controller.SetDisplaySize(640, 360);
        controller.setVideoDestBox(new voOSRect(0, 0, 640, 360), 1);
        controller.SetParam(4135, null);
        System.out.println("video view: " + video.getLayoutParams().width + "x" + video.getLayoutParams().height);

        // The subtitle over it.
        VOSubtitleRender subtitles = new VOSubtitleRender();
        subtitles.setActivity(activity);
        subtitles.setSurfaceView(video);
        // After render, the main looper is idled for 10 ms so that anything posted to it up to
        // then runs before measuring.
        subtitles.render(subtitle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Measuring and laying out at exactly 640x360, the size of the bitmap below, fixes every
        // view's bounds before checkLayoutChanged and the draw.
        layout.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 640, 360);
        subtitles.checkLayoutChanged();
        Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // Draws the background, the video view and anything added over it into the bitmap; PNG is
        // lossless, so the quality of 100 has no effect.
        layout.draw(new Canvas(screen));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream throws FileNotFoundException.
        File png = new File("target/example-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png);

        // The licence manager, driven by the engine when it meets PlayReady content.
        try (LicenseServerStandIn server = new LicenseServerStandIn()) {
            VOOSMPLicenseManager manager = VOOSMPLicenseManager.newLicenseManager(activity, System.getProperty("native.dir"));
            HashMap<String, Object> pref = new HashMap<String, Object>();
            // Chooses PlayReady, points licence acquisition at the local server's URL and adds
            // custom data, all before open.
            pref.put(DrmLicenseManager.DRM_TYPE, DrmLicenseManager.PLAYREADY);
            pref.put(DrmLicenseManager.LA_URL, server.url());
            pref.put(DrmLicenseManager.CUSTOM_DATA, "example-user");
            manager.addPreference(pref);
            manager.open();
            // Asks about support for the PlayReady system id first, then hands over the header
            // bytes as protected content.
            EngineStandIn engine = new EngineStandIn(manager);
            System.out.println("PlayReady supported: " + engine.isSupported(EngineStandIn.PLAYREADY_SYSTEM_ID));
            engine.meetProtectedContent(EngineStandIn.PLAYREADY_SYSTEM_ID, header, false);
            // ShadowLog holds every Android log line of the run; only acquisition failures are
            // printed, with newlines flattened onto one output line.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.startsWith("License acquisition failed")) {
                    System.out.println(item.msg.replace('\n', ' '));
                }
            }
            // An init data of null from the engine is printed as none instead of a byte count.
            System.out.println("licence requests sent: " + server.requests.size() + ", init data for the engine: "
                    + (engine.drmInitData() == null ? "none" : engine.drmInitData().length + " bytes"));
            manager.close();
            manager.uninit();
        }
    }
}
