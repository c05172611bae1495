/*
 * Renders subtitles through VOSubtitleRender into a FrameLayout that holds a 640 x 360
 * voSurfaceView, using Robolectric's native graphics so real pixels can be inspected. render()
 * parses the JSON and adds a window view beside the surface through the main looper. draw() lets
 * that run, lays out the layout and paints it into a bitmap, and bounds() finds where a colour
 * landed. Window coordinates are percentages of the layout, so 20..40 across by 10..30 down is 128
 * x 72 px.
 */
package com.telvinex.OSMPSubTitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleTextInfoEntry;
import com.telvinex.OSMPUtils.voOSPreviewSubtitleInfo;
import com.telvinex.OSMPUtils.voSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VOSubtitleRenderTest {
    /**
     * Size of the surface and of the measured layout; the expected pixel positions below are
     * derived from it.
     */
    private static final int W = 640, H = 360;

    private Activity activity;
    private FrameLayout layout;
    private voSurfaceView surface;
    private VOSubtitleRender render;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        surface = new voSurfaceView(activity);
        layout.addView(surface, new FrameLayout.LayoutParams(W, H));
        activity.setContentView(layout);
        render = new VOSubtitleRender();
        // Activity and surface are both set. A render with no surface drops its input, as checked
        // below.
        render.setActivity(activity);
        render.setSurfaceView(surface);
    }

    static String subtitle(String blocks) {
        // A left of 0 makes the subtitle area the whole layout width.
        return subtitle(0, blocks);
    }

    /** A subtitle whose drawing area starts left px in. */
    static String subtitle(int left, String blocks) {
        return "{\"rect\":{\"top\":\"0\",\"left\":\"" + left + "\",\"right\":\"" + W + "\",\"bottom\":\"" + H + "\"},\"blocks\":["
                + blocks + "]}";
    }

    /** A block over the whole area, aligned left and top, holding these lines. */
    static String linesBlock(String lines) {
        // The block spans 0..100 with a fully transparent background, so only the text shows.
        return "{" + VOSubTitleJsonParserTest.window("0", "0", "100", "100", "left", "top", "#000000", 0, "none")
                + ",\"lines\":[" + lines + "]}";
    }

    /** A line across the area with one 30 px segment. */
    static String line(String top, String bottom, String ha, String text, String color) {
        return "{" + VOSubTitleJsonParserTest.window(top, "0", "100", bottom, ha, "top", "#000000", 0, "none")
                + ",\"segments\":[" + VOSubTitleJsonParserTest.segment(text, "30px", color, "none", "#000000") + "]}";
    }

    static String textBlock(String ha, String va, String segments) {
        // The block is opaque blue, 60..95 down and 10..90 across. Its one line sits 70..90 down
        // with a transparent background.
        return "{" + VOSubTitleJsonParserTest.window("60", "10", "90", "95", ha, va, "#0000ff", 1, "none")
                + ",\"lines\":[{" + VOSubTitleJsonParserTest.window("70", "10", "90", "90", ha, va, "#000000", 0, "none")
                + ",\"segments\":[" + segments + "]}]}";
    }

    private Bitmap draw(String name) throws Exception {
        // Idling 10 ms runs the UI work that render posted, so the window view exists before
        // layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        layout.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, W, H);
        // The render is told about the layout only after measure and layout have set the final
        // sizes.
        render.checkLayoutChanged();
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // With the subtitle.png.dir property set, each bitmap is also saved there as <name>.png.
        if (System.getProperty("subtitle.png.dir") != null) {
            try (FileOutputStream out = new FileOutputStream(System.getProperty("subtitle.png.dir") + "/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }

    /** The bounds of the pixels of this colour (r, g, b each within 60), or null. */
    static Rect bounds(Bitmap bitmap, int color) {
        // Scans every pixel. For example, (235, 40, 10) at alpha 255 counts as Color.RED because
        // each channel is within 60. Returns null when nothing matches.
        Rect r = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Alpha above 200 keeps faint anti-aliased edges and translucent fills out of the
                // bounds.
                if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 60 && Color.alpha(p) > 200) {
                    if (r == null) {
                        r = new Rect(x, y, x + 1, y + 1);
                    } else {
                        r.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        return r;
    }

    /**
     * A solid-colour PNG, so the drawn picture can be found by its colour.
     */
    static byte[] png(int color, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void rendersTextOverTheBlockBackgroundAndTakesItDown() throws Exception {
        render.render(subtitle(textBlock("center", "bottom",
                VOSubTitleJsonParserTest.segment("HELLO", "30px", "#ff0000", "none", "#000000") + ","
                        + VOSubTitleJsonParserTest.segment("\\\\u0057\\\\u006f\\\\u0072\\\\u006c\\\\u0064", "50%", "#00ff00", "uniform", "#ffffff"))));
        // The window is added through the looper: one child before draw, two after.
        assertEquals(1, layout.getChildCount());
        Bitmap bitmap = draw("text");
        assertEquals(2, layout.getChildCount());

        Rect red = bounds(bitmap, Color.RED);
        Rect green = bounds(bitmap, Color.GREEN);
        Rect blue = bounds(bitmap, Color.BLUE);
        assertNotNull(red);
        assertNotNull(green);
        // Red then green on one row, in the lower part, centred, over the blue block.
        assertTrue(red.right <= green.left + 2);
        // H / 2 = 180, so both texts must start below the middle row.
        assertTrue(red.top > H / 2 && green.top > H / 2);
        // Centring check: red's left margin and green's right margin differ by less than W / 10 =
        // 64 px.
        assertTrue(Math.abs(red.left - (W - green.right)) < W / 10);
        assertTrue(blue.contains(red) && blue.contains(green));

        // An empty subtitle takes it down.
        render.render(subtitle(""));
        // The removal is also posted, so the looper is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layout.getChildCount());

        // Without a surface the input is dropped.
        VOSubtitleRender noSurface = new VOSubtitleRender();
        noSurface.setActivity(activity);
        noSurface.render(subtitle(textBlock("left", "top", VOSubTitleJsonParserTest.segment("x", "30px", "#ff0000", "none", "#000000"))));
        // Even after idling, the layout holds only the surface.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(1, layout.getChildCount());
    }

    /**
     * The picture window spans 20..40 across and 10..30 down; img-id picks the deposited image.
     */
    private String imageBlock(String id) {
        return "{" + VOSubTitleJsonParserTest.window("0", "0", "100", "100", "left", "top", "#000000", 0, "none")
                + ",\"images\":[{" + VOSubTitleJsonParserTest.window("10", "20", "40", "30", "left", "top", "#000000", 0, "none")
                + ",\"img-descriptor\":{\"img-id\":\"" + id + "\",\"scaling\":\"none\"}}]}";
    }

    @Test
    public void depositedPictureIsDrawnAtItsWindowOrShownForId3() throws Exception {
        // The deposited picture is 30 x 10 px of solid magenta.
        render.deposit(7, 2, 30, 10, 0, png(Color.MAGENTA, 30, 10));
        render.render(subtitle(imageBlock("7")));
        Rect magenta = bounds(draw("picture"), Color.MAGENTA);
        // 20% of the width by 20% of the height; the block's left/top alignment puts it at 0,0.
        assertEquals(new Rect(0, 0, 128, 72), magenta);

        // With #ID3 appended, the picture goes into an ImageView inside a row, scaled to the
        // layout width instead of sized by its window.
        render.render(subtitle(imageBlock("7")) + "#ID3");
        draw("id3");
        ViewGroup window = (ViewGroup) layout.getChildAt(1);
        // The row is found by a tag equal to the window view itself.
        ViewGroup row = (ViewGroup) window.findViewWithTag(window);
        ImageView image = (ImageView) row.getChildAt(0);
        // 30x10 scaled to the 640x360 layout by width.
        assertEquals(W, image.getDrawable().getIntrinsicWidth());

        render.withdraw(7);
        // The store is keyed by the id as a string, so withdraw(7) removes "7".
        assertFalse(VOSubTitleJsonParserTest.parserOf(render).mImageStores.containsKey("7"));
    }

    @Test
    public void pictureWithoutDescriptorIsStillDrawnAndADetachedSurfaceShowsNone() throws Exception {
        render.deposit(7, 2, 30, 10, 0, png(Color.MAGENTA, 30, 10));
        VOSubtitleInfo info = VOSubTitleJsonParserTest.parserOf(render).parseObj2SubtitleInfo(subtitle(imageBlock("7")));
        // The descriptor is nulled after parsing, and the info goes straight to handleRawData.
        info.subtitleEntryList.get(0).subtitleDispInfo.imageInfo.get(0).imageInfoDescriptor = null;
        render.handleRawData(info);
        Rect magenta = bounds(draw("unplaced"), Color.MAGENTA);
        // Unplaced, it keeps its own size.
        assertEquals(30, magenta.width());
        assertEquals(10, magenta.height());

        // With the surface out of the layout, the later render adds no window, so the layout ends
        // empty.
        layout.removeView(surface);
        render.checkLayoutChanged();
        render.render(subtitle(imageBlock("7")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void rowsStayInsideASubtitleRectThatStartsRightOfZero() throws Exception {
        // The area starts 100 px in, leaving 540 px for the rows.
        render.render(subtitle(100, linesBlock(line("0", "20", "left", "one two three four five six seven", "#ff0000") + ","
                + line("50", "70", "right", "end", "#00ff00"))));
        Bitmap bitmap = draw("offset");
        Rect red = bounds(bitmap, Color.RED);
        Rect green = bounds(bitmap, Color.GREEN);
        // The long line wraps within the rect's 540 px; the right-aligned one ends at its right edge.
        assertTrue(red.height() > 48);
        // The right-aligned text ends within 10 px of the 640 px edge.
        assertTrue(W - green.right < 10);
    }

    @Test
    public void previewShowsAtOnceAndStaysThroughClears() throws Exception {
        String sample = subtitle(textBlock("left", "top", VOSubTitleJsonParserTest.segment("Sample", "30px", "#ff0000", "none", "#000000")));
        // previewSubtitle adds its window at once, without idling the looper.
        render.previewSubtitle(sample, surface);
        assertEquals(2, layout.getChildCount());
        // Clearing the surface does not take the preview down.
        render.setSurfaceView(null);
        assertNotNull(bounds(draw("preview"), Color.RED));
        assertEquals(2, layout.getChildCount());

        VOSubtitleRender other = new VOSubtitleRender();
        // voOSPreviewSubtitleInfo is met by a lambda returning the surface; a second render adds
        // its own window, making three children.
        voOSPreviewSubtitleInfo info = () -> surface;
        other.previewSubtitle(sample, info);
        assertEquals(3, layout.getChildCount());
    }

    @Test
    public void trimRemovesTheGivenCharactersFromBothEnds() throws Exception {
        // Every character in the string is trimmed from both ends, while the inner space stays.
        render.setSubtitleTrim(" .");
        VOSubtitleTextInfoEntry segment = VOSubTitleJsonParserTest.parserOf(render).parseObj2SubtitleInfo(
                subtitle(textBlock("left", "top", VOSubTitleJsonParserTest.segment(" .hi there. ", "30px", "#ff0000", "none", "#000000"))))
                .subtitleEntryList.get(0).subtitleDispInfo.lineTextRowInfoList.get(0).segmentTextInfoList.get(0);
        assertEquals("hi there", segment.text);
    }

    @Test
    public void windowFollowsTheSurfaceToAnotherParent() throws Exception {
        render.render(subtitle(textBlock("left", "top", VOSubTitleJsonParserTest.segment("x", "30px", "#ff0000", "none", "#000000"))));
        draw("before");
        // The first window is kept so it can be checked as detached once the surface moves.
        View window = layout.getChildAt(1);
        FrameLayout other = new FrameLayout(activity);
        layout.removeView(surface);
        other.addView(surface);
        layout.addView(other);
        // Checking again after the move lets the next render place its window in the surface's new
        // parent.
        render.checkLayoutChanged();
        render.render(subtitle(textBlock("left", "top", VOSubTitleJsonParserTest.segment("y", "30px", "#ff0000", "none", "#000000"))));
        draw("after");
        assertNull(window.getParent());
        assertEquals(2, other.getChildCount());
        assertSame(other, other.getChildAt(1).getParent());
    }

    @Test
    public void longTextWrapsAndOverlappingLinesArePushedDown() throws Exception {
        // Both lines share the 70..80 window, so the second would overlap the first unless pushed
        // down.
        render.render(subtitle(linesBlock(line("70", "80", "left", "one two three four five six seven eight nine ten eleven", "#ff0000") + ","
                + line("70", "80", "left", "below", "#00ff00"))));
        Bitmap bitmap = draw("wrap");
        Rect red = bounds(bitmap, Color.RED);
        Rect green = bounds(bitmap, Color.GREEN);
        // The first line takes two rows of 48 px, inside the width; the second starts below it.
        assertTrue(red.height() > 48 && red.right <= W);
        assertTrue(green.top >= red.bottom);
    }

    @Test
    public void fontSizeEncodings() throws Exception {
        // A render and draw come first so that textViewOfRows is in place before it is read.
        render.render(subtitle(textBlock("left", "top", VOSubTitleJsonParserTest.segment("x", "30px", "#ff0000", "none", "#000000"))));
        draw("sizes");
        Object textView = ReflectionHelpers.getField(render, "textViewOfRows");
        // Each pair is an input size and the expected rate for 80. 0.5 stays 0.5; 1050 gives 0.45;
        // 10040 gives 40/80 = 0.5. 20150 gives (360/12 x 1.5)/80 = 45/80 = 0.5625, and 30150 gives
        // 36/80 = 0.45.
        float[][] cases = {{0.5f, 0.5f}, {1050, 0.45f}, {10040, 40 / 80f}, {20150, (H / 12 * 1.5f) / 80f}, {30150, 36 / 80f}};
        for (float[] c : cases) {
            VOSubtitleTextInfoEntry entry = new VOSubtitleTextInfoEntry();
            entry.stringInfo.fontInfo.fontSize = c[0];
            float rate = ReflectionHelpers.callInstanceMethod(textView, "getFontSize",
                    ClassParameter.from(VOSubtitleTextInfoEntry.class, entry), ClassParameter.from(int.class, 80));
            assertEquals("size " + c[0], c[1], rate, 0.001f);
        }
    }
}
