package com.telvinex.OSMPUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.telvinex.stubs.GLRendererStandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class voVideoViewControllerTest {

    /** Stands for the player: records what the controller hands it. */
    static class Player implements voVideoViewController.onViewChangeListener {
        /**
         * ids and params are parallel lists with one entry per onSetParam call, so last() finds
         * the newest value sent under an ID; an ID never sent gives null.
         */
        final List<Long> ids = new ArrayList<Long>();
        final List<Object> params = new ArrayList<Object>();
        int otherViewsChanges = 0;

        public int onSetParam(long paramID, Object pParam) {
            ids.add(paramID);
            params.add(pParam);
            return 0;
        }

        public void onOtherViewsChange() {
            otherViewsChanges++;
        }

        Object last(long id) {
            int i = ids.lastIndexOf(id);
            return i < 0 ? null : params.get(i);
        }
    }

    private Activity activity;
    private FrameLayout layout;
    private voSurfaceView surface;
    private Player player;
    private voVideoViewController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        surface = new voSurfaceView(activity);
        // The 100x100 starting size differs from every box the tests set, so each resize shows in
        // the layout params.
        layout.addView(surface, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(layout);
        player = new Player();
        controller = new voVideoViewController().withContext(activity).withSurfaceView(surface, surface.getHolder())
                .setVideoSize(1920, 1080);
        controller.setViewChangeListener(player);
        controller.SetDisplaySize(1280, 720);
    }

    @Test
    public void destBoxResizesTheVideoViewAndFinishesOnSurfaceChange() throws Exception {
        // A 640x360 box against the 100x100 surface changes its layout params and calls
        // onOtherViewsChange once, but the index report waits until the surface change finishes.
        assertTrue(controller.setVideoDestBox(new voOSRect(0, 0, 640, 360), 3));
        assertEquals(640, surface.getLayoutParams().width);
        assertEquals(360, surface.getLayoutParams().height);
        assertEquals(1, player.otherViewsChanges);
        assertFalse(player.ids.contains(65571L));

        // A later request while the surface change is pending raises the index reported.
        controller.setVideoDestBox(new voOSRect(0, 0, 640, 360), 5);
        // SetParam(4135, null) releases the pending report, and the player gets 5, the index of
        // the latest request, not the 3 of the first.
        controller.SetParam(4135, null);
        assertEquals(5, player.last(65571L));

        // A box that already fits reports at once; a zero-width box is refused.
        controller.setVideoDestBox(new voOSRect(0, 0, 640, 360), 6);
        assertEquals(6, player.last(65571L));
        // voOSRect takes left, top, right, bottom, as the refused case shows: left and right both
        // 10 give width 0, and the call returns false.
        assertFalse(controller.setVideoDestBox(new voOSRect(10, 0, 10, 360), 7));

        // From another thread the handler does it.
        Thread other = new Thread(() -> controller.setVideoDestBox(new voOSRect(0, 0, 320, 180), 8));
        other.start();
        other.join();
        // join() only waits for the calling thread; the resize itself waits on the main looper, so
        // the width stays 640 until idle() runs it.
        assertEquals(640, surface.getLayoutParams().width);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(320, surface.getLayoutParams().width);
    }

    @Test
    public void paramsReachThePlayerAndSoftwareScalingGetsTheNewSize() {
        controller.SetParam(15, 1);
        controller.SetParam(10498, 1);
        assertEquals(1, player.last(15L));
        assertEquals(1, player.last(10498L));

        controller.withEnforceSWVideoScaling(true);
        controller.setVideoDestBox(new voOSRect(0, 0, 400, 300), 1);
        // With software scaling forced, the new box size reaches the player as a voOSVideoFormat
        // under 65545, 400x300 here.
        voOSVideoFormat format = (voOSVideoFormat) player.last(65545L);
        assertEquals(400, format.getWidth());
        assertEquals(300, format.getHeight());

        // Zoom mode 2 scales in hardware: no format for the player.
        player.ids.clear();
        controller.SetParam(15, 2);
        controller.setVideoDestBox(new voOSRect(0, 0, 200, 100), 2);
        assertFalse(player.ids.contains(65545L));
    }

    @Test
    public void secondTextureViewJoinsSwapsAndHides() {
        controller.addSecondTextureView();
        // addSecondTextureView posts its work to the main thread, so the view appears only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layout.getChildCount());
        View second = layout.getChildAt(1);
        assertTrue(second instanceof voTextureView);
        assertEquals(0f, second.getAlpha(), 0f);

        SurfaceTexture texture = new SurfaceTexture(false);
        ((voTextureView) second).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 100, 100);
        // Once its texture is available, the player receives a Surface under ID 102.
        assertTrue(player.last(102L) instanceof Surface);

        // Message what 42 switches the second view: arg1 2 makes it opaque, and arg1 1 makes it
        // transparent again.
        controller.handleExternalMessage(Message.obtain(null, 42, 2, 0));
        assertEquals(1f, second.getAlpha(), 0f);
        controller.handleExternalMessage(Message.obtain(null, 42, 1, 0));
        assertEquals(0f, second.getAlpha(), 0f);

        controller.setVideoDestBox(new voOSRect(0, 0, 300, 200), 1);
        assertEquals(300, second.getLayoutParams().width);

        // It follows the video view's visibility.
        surface.setVisibility(View.GONE);
        assertEquals(View.GONE, second.getVisibility());
        controller.SetParam(51, null);
        assertEquals(View.VISIBLE, second.getVisibility());
        controller.stop();
        assertEquals(View.INVISIBLE, second.getVisibility());
        controller.SetParam(59, null);
        controller.reset();
        assertEquals(View.INVISIBLE, second.getVisibility());

        // Reset takes it out of the layout; the next playback adds a new one in its place.
        assertEquals(1, layout.getChildCount());
        controller.addSecondTextureView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layout.getChildCount());
    }

    @Test
    public void withoutAListenerDestBoxesAndSurfaceChangesStillApply() {
        // No setViewChangeListener call here, so the controller has no player to report to, and
        // the test fails if that makes a call throw; forced software scaling makes the format path
        // run too.
        voVideoViewController alone = new voVideoViewController().withContext(activity)
                .withSurfaceView(surface, surface.getHolder()).withEnforceSWVideoScaling(true);
        assertTrue(alone.setVideoDestBox(new voOSRect(0, 0, 640, 360), 1));
        alone.SetParam(4135, null);
        // The same 640x360 box again: the surface already fits, so the immediate-report path runs
        // without a listener.
        assertTrue(alone.setVideoDestBox(new voOSRect(0, 0, 640, 360), 2));
        assertEquals(640, surface.getLayoutParams().width);
    }

    @Test
    public void fixedSizeFollowsTheVideoOrientation() {
        // The device's holder of the surface, recording the fixed size it is given.
        int[] fixed = new int[2];
        // This proxy returns null from every holder method, so a call to one declared with a
        // primitive return type would throw NullPointerException.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setFixedSize")) {
                        fixed[0] = (Integer) args[0];
                        fixed[1] = (Integer) args[1];
                    }
                    return null;
                });
        controller.withSurfaceView(surface, holder);
        // Message what 15 sets the fixed size: with 1920x1080 landscape video it is the 1280x720
        // display size as given, and portrait 1080x1920 video swaps it to 720x1280.
        controller.handleExternalMessage(Message.obtain(null, 15));
        assertArrayEquals(new int[] {1280, 720}, fixed);
        controller.setVideoSize(1080, 1920);
        controller.handleExternalMessage(Message.obtain(null, 15));
        assertArrayEquals(new int[] {720, 1280}, fixed);
    }

    @Test
    public void glRenderTypeInsertsTheGLViewAndHandsThePlayerTheNativeRenderer() {
        // Without OpenGL ES 2 support reported by the device, render type 3 adds no view.
        controller.setRenderType(3);
        assertEquals(1, layout.getChildCount());

        ConfigurationInfo es2 = new ConfigurationInfo();
        es2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(es2);
        controller.setRenderType(3);
        View gl = layout.getChildAt(1);
        assertTrue(gl instanceof GLSurfaceView);
        assertEquals(View.VISIBLE, gl.getVisibility());
        // With the GL view in use, even an all-zero box is accepted, unlike the zero-width box
        // refused on the surface path.
        assertTrue(controller.setVideoDestBox(new voOSRect(0, 0, 0, 0), 1));

        // The GL thread's part: the surface is created, sized and drawn.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(controller, "glWrapper");
        renderer.onSurfaceCreated(null, null);
        // Creating the surface hands the player a native renderer handle under 69640, a Long that
        // must not be 0.
        long handle = (Long) player.last(69640L);
        assertNotEquals(0L, handle);
        renderer.onSurfaceChanged(null, 640, 360);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertArrayEquals(new int[] {640, 360, 2}, GLRendererStandIn.state(handle));

        controller.setRenderType(1);
        // Switching to render type 1 keeps the same GL view in the layout and only hides it.
        assertSame(gl, layout.getChildAt(1));
        assertEquals(View.INVISIBLE, gl.getVisibility());
    }
}
