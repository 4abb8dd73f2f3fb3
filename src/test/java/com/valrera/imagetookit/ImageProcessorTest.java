/*
 * Robolectric tests that run ImageUtil.processImage on generated JPEG and PNG files and check the
 * size and format of the compressed image and its thumbnail, plus one direct call to
 * ImageProcessor.CompressImageBySystem. picture and encode make the inputs, and
 * withExifOrientation adds a rotation tag. The size checks read the files back through
 * ImageProcessor or the PNG header.
 */
package com.valrera.imagetookit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import eu.pelnemex.conversations.common.util.ImageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Issue 8: images as the app compresses them (ImageUtil.processImage: max 1920x1920, quality 75, 50x50 thumbnail). */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 3000x2000 camera JPEG turned by EXIF (orientation 6) ends upright within 1920, with its thumbnail. */
    @Test
    public void compressesLargeJpegWithRotationAndThumbnail() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        // Orientation 6 asks for a quarter turn, so the 3000x2000 source is upright at 2000x3000.
        Files.write(photo.toPath(), withExifOrientation(encode(picture(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg"), 6));
        ImageUtil.ConversationImageProcessResult result = new ImageUtil().processImage(photo.getPath());
        ImageProcessor processor = new ImageProcessor();
        // Upright 2000x3000 scaled so its long side is 1920: a factor of 0.64 gives 1280x1920.
        assertEquals(1280, result.width);
        assertEquals(1920, result.height);
        assertSize(1280, 1920, processor.GetJpegImageInfo(result.compressPath));
        // The thumbnail keeps the ratio with a long side of 50: 1280 times 50/1920 is 33.3, stored
        // as 33.
        assertSize(33, 50, processor.GetJpegImageInfo(result.thumbnailPath));
        assertEquals(new File(result.compressPath).length(), result.destPicLength);
        assertEquals(new File(result.thumbnailPath).length(), result.thumbPicLength);
    }

    /** A PNG goes through the system codec, then both files are quantised to a palette. */
    @Test
    public void compressesPngIntoPalettePng() throws Exception {
        File png = tmp.newFile("shot.png");
        Files.write(png.toPath(), encode(picture(2400, 1600, BufferedImage.TYPE_INT_ARGB), "png"));
        ImageUtil.ConversationImageProcessResult result = new ImageUtil().processImage(png.getPath());
        // 2400x1600 scaled by 0.8 gives 1920x1280, and the thumbnail at the same ratio is 50x33.
        assertPalettePng(1920, 1280, result.compressPath);
        assertPalettePng(50, 33, result.thumbnailPath);
    }

    /** A damaged picture (the crop's file cut short) fails with an exception, which the crop screen reports. */
    @Test
    public void damagedJpegFails() throws Exception {
        File photo = tmp.newFile("broken.jpg");
        byte[] jpeg = encode(picture(300, 200, BufferedImage.TYPE_INT_RGB), "jpg");
        // Cuts the file off after 40 bytes, well before the encoded image ends.
        Files.write(photo.toPath(), java.util.Arrays.copyOf(jpeg, 40));
        try {
            new ImageUtil().processImage(photo.getPath());
            // fail throws an AssertionError, which is an Error, so the catch below lets it through
            // and the test fails when nothing is thrown.
            fail();
        } catch (Exception expected) {
        }
    }

    private static BufferedImage picture(int w, int h, int type) {
        BufferedImage image = new BufferedImage(w, h, type);
        Graphics2D g = image.createGraphics();
        // The gradient from opaque red to half-transparent blue gives varied colours and, in ARGB
        // pictures, varied alpha.
        g.setPaint(new GradientPaint(0, 0, Color.RED, w, h, new Color(0, 0, 255, 128)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Inserts an APP1 Exif segment (big-endian TIFF, one IFD entry: Orientation) after SOI. */
    private static byte[] withExifOrientation(byte[] jpeg, int orientation) {
        // The inserted segment adds 36 bytes: two for the marker plus the 34 that its length field
        // counts, the length field included.
        ByteBuffer b = ByteBuffer.allocate(jpeg.length + 36);
        b.put(jpeg, 0, 2).putShort((short) 0xFFE1).putShort((short) 34).put("Exif\0\0".getBytes())
                .put("MM".getBytes()).putShort((short) 42).putInt(8).putShort((short) 1)
                .putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0)
                .putInt(0).put(jpeg, 2, jpeg.length - 2);
        return b.array();
    }

    private static void assertSize(int w, int h, ImageInfo info) {
        assertEquals(w + "x" + h, info.width + "x" + info.height);
    }

    /** IHDR: width, height, and colour type 3 (palette). */
    private static void assertPalettePng(int w, int h, String path) throws Exception {
        // Position 16 is where the IHDR data starts, after the 8-byte signature and the chunk's
        // length and type. The two getInt calls read width and height, and get(25) reads the
        // colour type by absolute index, below the limit of 26.
        ByteBuffer ihdr = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()), 16, 10);
        assertEquals(w + "x" + h + " type 3", ihdr.getInt() + "x" + ihdr.getInt() + " type " + ihdr.get(25));
    }

    /** The system path given no factor but a width fits the image to that width. */
    @Test
    public void systemCompressionScalesToTheWidthAsked() throws Exception {
        File png = tmp.newFile("wide.png");
        Files.write(png.toPath(), encode(picture(2400, 1600, BufferedImage.TYPE_INT_ARGB), "png"));
        Options options = new Options();
        options.setMaxWidth(1920);
        options.setMaxHeight(1920);
        ImageProcessor processor = new ImageProcessor();
        processor.setOptions(options);
        // As the heading says, no factor is given and 1200 is the width asked for, so 2400x1600 is
        // halved to 1200x800, with ret expected to be 1.
        ProcessResult result = processor.CompressImageBySystem(png.getPath(), new File(tmp.getRoot(), "half.png").getPath(), 0, 1200, 0);
        assertEquals(1, result.ret);
        assertEquals("1200x800", result.width + "x" + result.height);
    }
}
