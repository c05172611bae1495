/*
 * Tests VOSubTitleJsonParser on JSON subtitles: a top-level rect, then blocks that hold a window
 * and either lines of text segments or images. window() and segment() build those JSON fragments
 * and are shared with VOSubtitleRenderTest. parserOf() reaches the parser owned by a
 * VOSubtitleRender, so images deposited through the render are found when an img-id is parsed. The
 * tests check value conversions, defaults, the #ID3 suffix, and that a bad value drops only its
 * own part.
 */
package com.telvinex.OSMPSubTitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.telvinex.OSMPSubTitle.DataObject.JSSubTitleObject;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleImageInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleInfoEntry;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleTextInfoEntry;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleTextRowInfo;
import com.telvinex.OSMPUtils.voOSType;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VOSubTitleJsonParserTest {

    /**
     * Coordinates go in as strings and opacity as a JSON number. The window's edge is fixed at
     * opacity 1 and white.
     */
    static String window(String top, String left, String right, String bottom, String ha, String va,
            String color, double opacity, String edgeStyle) {
        return "\"window\":{\"rect\":{\"top\":\"" + top + "\",\"left\":\"" + left + "\",\"right\":\"" + right
                + "\",\"bottom\":\"" + bottom + "\"},\"ha\":\"" + ha + "\",\"va\":\"" + va + "\",\"opacity\":"
                + opacity + ",\"color\":\"" + color + "\",\"edge\":{\"opacity\":1,\"color\":\"#ffffff\",\"style\":\""
                + edgeStyle + "\"}}";
    }

    /**
     * Every segment is bold, in courier, with edge opacity 0.5. text is spliced in unescaped, so
     * callers write any JSON escapes themselves.
     */
    static String segment(String text, String size, String color, String edgeStyle, String edgeColor) {
        return "{\"text\":\"" + text + "\",\"format\":{\"bold\":true,\"italic\":false,\"underline\":false,"
                + "\"opacity\":1,\"color\":\"" + color + "\",\"size\":\"" + size + "\",\"font\":\"courier\","
                + "\"edge\":{\"opacity\":0.5,\"color\":\"" + edgeColor + "\",\"style\":\"" + edgeStyle + "\"}}}";
    }

    static VOSubTitleJsonParser parserOf(VOSubtitleRender render) throws Exception {
        // mSubtitleJsonParser is private, so it is read by reflection.
        Field f = VOSubtitleRender.class.getDeclaredField("mSubtitleJsonParser");
        f.setAccessible(true);
        return (VOSubTitleJsonParser) f.get(render);
    }

    @Test
    public void parsesBlocksLinesSegmentsAndDepositedImages() throws Exception {
        VOSubtitleRender render = new VOSubtitleRender();
        byte[] png = {1, 2, 3, 4};
        // Stores image 7, 40 wide, with these four bytes; the second block below refers to it by
        // img-id 7.
        render.deposit(7, 2, 40, 20, png.length, png);
        String json = "{\"rect\":{\"top\":\"0\",\"left\":\"0\",\"right\":\"1280\",\"bottom\":\"720\"},\"blocks\":["
                + "{" + window("70", "10", "90", "90", "center", "bottom", "#000000", 0.5, "none") + ",\"lines\":[{"
                + window("70", "10", "90", "80", "right", "top", "#102030", 1, "none") + ",\"segments\":["
                + segment("\\\\u0048\\\\u0069", "150%", "#ffff00", "uniform", "#000000") + ","
                + segment("plain", "30px", "#ff0000", "left-shadowed", "#0000ff") + "]}]},"
                + "{" + window("0", "0", "50", "50", "left", "top", "#000000", 0, "raised")
                + ",\"images\":[{" + window("5", "5", "25", "15", "left", "top", "#000000", 0, "none")
                + ",\"img-descriptor\":{\"img-id\":\"7\",\"scaling\":\"none\"}}]}]}";

        VOSubtitleInfo info = parserOf(render).parseObj2SubtitleInfo(json);

        assertEquals(1280, info.rectRight);
        assertEquals(2, info.subtitleEntryList.size());
        VOSubtitleInfoEntry block = info.subtitleEntryList.get(0);
        assertEquals(JSSubTitleObject.HAlignmentType.CENTER.getValue(), block.horizontalAlignment);
        assertEquals(JSSubTitleObject.VAlignmentType.BOTTOM.getValue(), block.verticalAlignment);
        // The block's #000000 at opacity 0.5 becomes alpha 128, the same rounding addAlpha shows
        // below.
        assertEquals(Color.argb(128, 0, 0, 0), block.subtitleRectInfo.color);
        VOSubtitleTextRowInfo line = block.subtitleDispInfo.lineTextRowInfoList.get(0);
        // Rect values are kept as written (80), not scaled to the 1280 x 720 top-level rect.
        assertEquals(80, line.textRowDes.dataBox.rect.bottom);
        assertEquals(JSSubTitleObject.HAlignmentType.RIGHT.getValue(), line.textRowDes.horizontalAlignment);
        VOSubtitleTextInfoEntry escaped = line.segmentTextInfoList.get(0);
        VOSubtitleTextInfoEntry plain = line.segmentTextInfoList.get(1);
        assertEquals("Hi", escaped.text);
        // "150%" becomes the fraction 1.5, while "30px" below stays 30.
        assertEquals(1.5f, escaped.stringInfo.fontInfo.fontSize, 0.0001f);
        assertEquals(VOSubTitleJsonParser.EDGE_TYPE_UNIFORM, escaped.stringInfo.charEffect.edgeType);
        assertEquals(14, escaped.stringInfo.fontInfo.fontStyle);
        assertTrue(escaped.stringInfo.charEffect.isBold);
        assertEquals("plain", plain.text);
        assertEquals(30f, plain.stringInfo.fontInfo.fontSize, 0.0001f);
        assertEquals(VOSubTitleJsonParser.EDGE_TYPE_LEFT_DROP_SHADOW, plain.stringInfo.charEffect.edgeType);
        // The segment's edge opacity 0.5 turns edge colour #0000ff into blue at alpha 128.
        assertEquals(Color.argb(128, 0, 0, 255), plain.stringInfo.charEffect.edgeColor);

        VOSubtitleInfoEntry imageBlock = info.subtitleEntryList.get(1);
        assertEquals(VOSubTitleJsonParser.EDGE_TYPE_RAISED, imageBlock.subtitleRectInfo.edgeType);
        VOSubtitleImageInfo image = imageBlock.subtitleDispInfo.imageInfo.get(0);
        assertEquals(25, image.imageInfoDescriptor.imageRectInfo.rect.right);
        // The bytes and width come from the deposit, matched through img-id "7".
        assertArrayEquals(png, image.imageData.getPicData());
        assertEquals(40, image.imageData.width);
        assertEquals(voOSType.VOOSMP_IMAGE_TYPE.VOOSMP_IMAGE_PNG, image.imageData.imageType);
    }

    @Test
    public void aValueThatDoesNotParseSpoilsOnlyItsOwnPart() {
        // The block's top is "auto" and image 99 was never deposited. One text holds a backslash,
        // and two segments carry a colour and an edge colour that don't parse.
        String json = "{\"rect\":{\"top\":\"0\",\"left\":\"0\",\"right\":\"100\",\"bottom\":\"100\"},\"blocks\":[{"
                + window("auto", "0", "100", "100", "left", "top", "#000000", 1, "none")
                + ",\"images\":[{\"img-descriptor\":{\"img-id\":\"99\",\"scaling\":\"none\"}}],\"lines\":[{"
                + window("0", "0", "100", "10", "left", "top", "#000000", 1, "none") + ",\"segments\":["
                + segment("C:\\\\users", "10px", "#ffffff", "none", "#000000") + ","
                + segment("bad", "10px", "reddish", "none", "#000000") + ","
                + segment("bad edge", "10px", "#ffffff", "none", "blue-ish") + ","
                + segment("good", "10px", "#ffffff", "none", "#000000") + "]}]}]}";
        VOSubtitleInfo info = new VOSubTitleJsonParser().parseObj2SubtitleInfo(json);
        VOSubtitleTextRowInfo line = info.subtitleEntryList.get(0).subtitleDispInfo.lineTextRowInfoList.get(0);
        // Only the two segments with good values survive. Each bad colour drops its own segment,
        // and the block is still kept despite its "auto" top.
        assertEquals(2, line.segmentTextInfoList.size());
        // A backslash not followed by u passes through unchanged.
        assertEquals("C:\\users", line.segmentTextInfoList.get(0).text);
        assertEquals("good", line.segmentTextInfoList.get(1).text);
        assertEquals(0, info.subtitleEntryList.get(0).subtitleDispInfo.imageInfo.size()); // 99 was never deposited
    }

    @Test
    public void windowWithoutAlignmentOrStyleKeepsDefaultsAndId3MarkerIsStripped() {
        // The window has only a rect, and "#ID3" follows the JSON text.
        String json = "{\"rect\":{\"top\":\"0\",\"left\":\"0\",\"right\":\"100\",\"bottom\":\"100\"},"
                + "\"blocks\":[{\"window\":{\"rect\":{\"top\":\"1\",\"left\":\"2\",\"right\":\"3\",\"bottom\":\"4\"}}}]}#ID3";
        VOSubtitleInfo info = new VOSubTitleJsonParser().parseObj2SubtitleInfo(json);
        // The suffix is recorded as isForID3, and the JSON before it still parses.
        assertTrue(info.isForID3);
        VOSubtitleInfoEntry block = info.subtitleEntryList.get(0);
        assertEquals(4, block.subtitleRectInfo.rect.bottom);
        // A missing ha falls back to LEFT, and a missing colour to alpha 0.
        assertEquals(JSSubTitleObject.HAlignmentType.LEFT.getValue(), block.horizontalAlignment);
        assertEquals(0, Color.alpha(block.subtitleRectInfo.color));
        // Input that isn't JSON gives null rather than an empty result.
        assertNull(new VOSubTitleJsonParser().parseObj2SubtitleInfo("not json"));
    }

    @Test
    public void valueRules() throws Exception {
        VOSubTitleJsonParser parser = new VOSubTitleJsonParser();
        // 0.5 x 255 = 127.5 gives 0x80, so halves round up. 0.02 x 255 = 5.1 gives 05, zero-padded
        // to two hex digits. The alpha goes in front of the RGB.
        assertEquals("#80ff0000", VOSubTitleJsonParser.addAlpha("#ff0000", 0.5));
        assertEquals("#05ff0000", VOSubTitleJsonParser.addAlpha("#ff0000", 0.02));
        assertEquals("A\uD83D\uDE00", parser.uencodeStr("\\u0041\\u1F600"));
        assertEquals("no escapes", parser.uencodeStr("no escapes"));
    }
}
