/*
 * Tests ImgHelper, which turns captured bitmaps and files into sized JPEGs, TIFFs and PDFs. setUp
 * fixes the helper's settings: A4 layout, 200 DPI, Document_Quality and no maximum size. Those
 * settings decide the required size, the sampling and the JPEG quality, which some tests query
 * through the static ImgHelper.handle. Other tests decode the saved files, including the JFIF
 * density bytes and the page counts of TIFF and PDF output. The builders read the static
 * Config.Common.CapturedImageCollection and Config.CaptureSupport.OutputPath, which setUp resets,
 * and report their outcome as "SUCCESS:::path" or "FAILED:::reason" strings.
 */
package com.evdalix.quickcapture.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class ImgHelperTest {

    private ImgHelper helper;
    private File dir;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        helper = new ImgHelper(context);
        // The required-size test depends on these defaults: A4 at 200 DPI is 8.27 x 11.69 in,
        // which gives 1654 x 2339 px.
        helper.SetPageLayout(ImgHelper.LayoutType.A4.ordinal());
        helper.SetDPI(200);
        helper.SetImageQuality(ImgHelper.ImageQuality.Document_Quality.ordinal());
        // Zero does not cap the size: with it, A0 at 100 DPI still yields 3311 x 4681.
        helper.setMaxSize(0);
        dir = new File(context.getFilesDir(), "img");
        dir.mkdirs();
        Config.CaptureSupport.OutputPath = dir.getAbsolutePath();
        // The collection is static, so it is cleared to make the builder tests see only the files
        // they add themselves.
        Config.Common.CapturedImageCollection.clear();
    }

    private static Bitmap page(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Writes the bitmap as a quality-90 JPEG into the test folder and returns the file.
     */
    private File jpeg(String name, Bitmap bitmap) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Counts the pixels in rows top (inclusive) to bottom (exclusive) whose red channel is above
     * 128. The images checked are grey, so red stands in for the whole pixel.
     */
    private static int brightPixels(Bitmap bitmap, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.red(bitmap.getPixel(x, y)) > 128) count++;
        return count;
    }

    @Test
    public void settingsDecideSavedSizeAndDpi() throws Exception {
        helper.SetPageLayout(ImgHelper.LayoutType.A5.ordinal());
        helper.SetDPI(100);
        helper.SetImageQuality(ImgHelper.ImageQuality.Photo_Quality.ordinal());
        assertEquals(ImgHelper.LayoutType.A5.ordinal(), helper.GetPageLayout());
        assertEquals("Photo_Quality", helper.getCurrentImageQuality());

        File out = new File(dir, "a5.jpg");
        assertTrue(helper.CompressToJPEG(page(1200, 1700, Color.WHITE), out.getAbsolutePath()));

        // A5 at 100 DPI is 583 x 827: the page is scaled by 827/1700
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getAbsolutePath(), bounds);
        // A5 is 5.83 x 8.27 in, so at 100 DPI the height is 827. The scale 827 / 1700 ≈ 0.486
        // turns the 1200 width into about 583.
        assertEquals(827, bounds.outHeight, 1);
        assertEquals(583, bounds.outWidth, 1);
        byte[] bytes = Files.readAllBytes(out.toPath());
        // Bytes 6 to 9 of a JFIF file hold the APP0 identifier "JFIF".
        assertEquals("JFIF", new String(bytes, 6, 4, StandardCharsets.US_ASCII));
        // In the JFIF APP0 segment, byte 13 is the density unit (1 means dots per inch). Bytes 14
        // to 17 are the X and Y densities as big-endian 16-bit numbers, here 100 and 100.
        assertArrayEquals(new byte[]{1, 0, 100, 0, 100}, Arrays.copyOfRange(bytes, 13, 18));

        // Setting a custom size also switches the layout to CUSTOM.
        helper.SetCustomLayOut(300, 200);
        assertEquals(ImgHelper.LayoutType.CUSTOM.ordinal(), helper.GetPageLayout());
        // 900 x 600 is scaled by one third to the 300 x 200 custom size. Both the returned
        // thumbnail and the saved file show it.
        Bitmap thumb = helper.CompressAndGetThumbnail(page(900, 600, Color.WHITE), out.getAbsolutePath(), 0);
        assertEquals(300, thumb.getWidth());
        assertEquals(200, BitmapFactory.decodeFile(out.getAbsolutePath()).getHeight());
    }

    @Test
    public void requiredSizeFollowsLayoutDpiAndMaxSize() {
        long handle = ImgHelper.handle;
        // A4 at 200 DPI
        assertEquals(1654, helper.getRequiredWidth(handle));
        assertEquals(2339, helper.getRequiredHeight(handle));
        helper.SetPageLayout(ImgHelper.LayoutType.A0.ordinal());
        helper.SetDPI(100);
        assertEquals(3311, helper.getRequiredWidth(handle));
        assertEquals(4681, helper.getRequiredHeight(handle));
        // the maximum size bounds the longer side
        helper.setMaxSize(1000);
        // With a maximum of 1000, the longer side 4681 becomes 1000 and the width becomes 3311 *
        // 1000 / 4681 ≈ 707.
        assertEquals(1000, helper.getRequiredHeight(handle));
        assertEquals(707, helper.getRequiredWidth(handle));
        // PHOTO keeps the photo's size unless a maximum is set
        helper.SetPageLayout(ImgHelper.LayoutType.PHOTO.ordinal());
        // The PHOTO layout has no page size of its own, so the maximum alone sets it. With no
        // maximum the required width is 0.
        assertEquals(1000, helper.getRequiredWidth(handle));
        helper.setMaxSize(0);
        assertEquals(0, helper.getRequiredWidth(handle));
    }

    @Test
    public void samplingFitsInsideAndNeverEnlarges() {
        long handle = ImgHelper.handle;
        // The arguments are read as width, height, then required width and height, and the
        // expected values match the smaller of the two ratios capped at 1. 100 x 200 into 400 x
        // 400 stays at 1, 4000 x 3000 into 1000 x 1000 gives min(0.25, 0.33) = 0.25, 1000 x 4000
        // into 1000 x 2000 gives 0.5, and a 0 x 0 request gives 1.
        assertEquals(1.0f, helper.getSamplingSize(handle, 100, 200, 400, 400), 0f);
        assertEquals(0.25f, helper.getSamplingSize(handle, 4000, 3000, 1000, 1000), 1e-6f);
        assertEquals(0.5f, helper.getSamplingSize(handle, 1000, 4000, 1000, 2000), 1e-6f);
        assertEquals(1.0f, helper.getSamplingSize(handle, 1000, 1000, 0, 0), 0f);
    }

    @Test
    public void jpegQualityFollowsImageQualityOrder() {
        long handle = ImgHelper.handle;
        helper.SetImageQuality(ImgHelper.ImageQuality.Photo_Quality.ordinal());
        int photo = helper.getJPEGQuality(handle);
        helper.SetImageQuality(ImgHelper.ImageQuality.Document_Quality.ordinal());
        int document = helper.getJPEGQuality(handle);
        helper.SetImageQuality(ImgHelper.ImageQuality.Compressed_Document.ordinal());
        int compressed = helper.getJPEGQuality(handle);
        // The quality must drop strictly from Photo_Quality to Document_Quality to
        // Compressed_Document.
        assertTrue(photo > document && document > compressed);
    }

    @Test
    public void imageCallsLoadRotateConvertStampAndCombine() throws Exception {
        File rotated = jpeg("rotated.jpg", page(400, 200, Color.WHITE));
        ExifInterface exif = new ExifInterface(rotated.getAbsolutePath());
        // The EXIF orientation tag is written into the saved JPEG, so LoadImage has to honour it
        // to turn 400 x 200 into 200 x 400.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap loaded = helper.LoadImage(rotated.getAbsolutePath(), 0, 0);
        assertEquals(200, loaded.getWidth());
        assertEquals(400, loaded.getHeight());
        // A file that does not exist loads as null, not as an exception.
        assertNull(helper.LoadImage(new File(dir, "missing.jpg").getAbsolutePath(), 0, 0));

        byte[] bytes = Files.readAllBytes(rotated.toPath());
        assertEquals(100, helper.getThumbImage(bytes, 100, 100, true).getWidth());

        Bitmap colour = page(10, 10, Color.rgb(200, 40, 40));
        int grey = helper.convertToGrayScale(colour).getPixel(5, 5);
        assertEquals(Color.red(grey), Color.blue(grey));
        // The strong red (200,40,40) falls to black and light grey (204 per channel) rises to
        // white.
        assertEquals(Color.BLACK, helper.convertToBlackAndWhite(colour).getPixel(5, 5));
        assertEquals(Color.WHITE, helper.convertToBlackAndWhite(page(10, 10, Color.LTGRAY)).getPixel(5, 5));

        Bitmap stamped = helper.addCustomStampToImageBottom(page(300, 300, Color.WHITE), "Stamp", RuntimeEnvironment.getApplication());
        // The stamp draws a light-grey band at the bottom, while the top of the page stays white.
        assertEquals(Color.LTGRAY, stamped.getPixel(295, 295));
        assertEquals(Color.WHITE, stamped.getPixel(295, 5));

        Bitmap combined = helper.combineBitmaps(page(100, 50, Color.RED), page(80, 40, Color.BLUE));
        // Expected: the widest input (100) plus 4, and the two heights 50 + 40 plus 6. Red is
        // sampled in the upper image and blue in the lower one.
        assertEquals(104, combined.getWidth());
        assertEquals(96, combined.getHeight());
        assertEquals(Color.RED, combined.getPixel(52, 20));
        assertEquals(Color.BLUE, combined.getPixel(52, 70));

        // 4.5 image pixels a screen pixel
        Bitmap cropped = helper.GetCroppedBitmap(page(450, 450, Color.WHITE), 100, 100, 10, 10, 60, 40);
        assertEquals(225, cropped.getWidth());
        assertEquals(135, cropped.getHeight());
        int[] area = helper.GetScreenLayoutSize(1080, 1920, 100);
        // The assertion treats area[0] and area[2] as left and right edges and expects them
        // centred on 540, half the 1080 screen width.
        assertEquals(1080 / 2, (area[0] + area[2]) / 2, 1);
    }

    @Test
    public void loadKeepsTheRequestedSizeAndReportsWhatItCannotRead() throws Exception {
        File tall = jpeg("tall.jpg", page(1000, 2000, Color.WHITE));
        // The 1000 x 2000 image comes back halved as 500 x 1000, the two requested numbers.
        Bitmap loaded = helper.LoadImage(tall.getAbsolutePath(), 1000, 500);
        assertEquals(500, loaded.getWidth());
        assertEquals(1000, loaded.getHeight());
        // no orientation: the decoded bitmap itself comes back, still usable
        Bitmap decoded = BitmapFactory.decodeFile(tall.getAbsolutePath());
        // EXIF orientation 1 is the normal orientation, so no rotation is needed.
        assertFalse(ImgHelper.rotateBitmap(decoded, 1, false).isRecycled());

        File bad = new File(dir, "bad.jpg");
        Files.write(bad.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
        // Bytes that do not decode as an image give null from LoadImage.
        assertNull(helper.LoadImage(bad.getAbsolutePath(), 100, 100));
        try {
            // The overload that takes a file path throws ImgException instead of returning null,
            // and carries the load error code.
            helper.CompressAndGetThumbnail(bad.getAbsolutePath(), new File(dir, "out.jpg").getAbsolutePath());
            fail("no ImgException");
        } catch (ImgException expected) {
            assertEquals(ImgException.LOAD_TO_BUFFER_ERROR, expected.errorCode);
        }
    }

    @Test
    public void licenceStaysLockedAndWatermarkStays() throws Exception {
        // Both the sample licence text and the empty string are refused, and the static unlocked
        // flag stays false.
        assertFalse(helper.UnlockImagingLibrary("any licence data"));
        assertFalse(helper.UnlockImagingLibrary(""));
        assertFalse(ImgHelper.unlocked);

        File out = new File(dir, "dark.jpg");
        helper.CompressToJPEG(page(800, 600, Color.BLACK), out.getAbsolutePath());
        Bitmap saved = BitmapFactory.decodeFile(out.getAbsolutePath());
        // The saved all-black page must show light pixels in rows 540 to 590 and none in rows 0 to
        // 500.
        assertTrue(brightPixels(saved, 540, 590) > 0);
        assertEquals(0, brightPixels(saved, 0, 500));
    }

    private static int tiffPages(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            // Uses the JDK's javax.imageio TIFF reader. Every page is decoded, so a page that
            // cannot be read fails the count.
            ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
            reader.setInput(in);
            int pages = reader.getNumImages(true);
            for (int i = 0; i < pages; i++) {
                assertTrue(reader.read(i).getWidth() > 0);
            }
            return pages;
        }
    }

    private static int pdfPages(File file) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF content survives the
        // conversion to text.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.trim().endsWith("%%EOF"));
        // The trailing " /" makes the pattern match page objects but not "/Type /Pages". Splitting
        // with limit -1 keeps trailing empty pieces, so the count equals the number of matches.
        return text.split("/Type /Page /", -1).length - 1;
    }

    @Test
    public void tiffAndPdfHoldOnePagePerJpeg() throws Exception {
        Config.Common.CapturedImageCollection.add(jpeg("one.jpg", page(300, 400, Color.WHITE)).getAbsolutePath());
        // One portrait and one landscape JPEG, so each builder must make two pages.
        Config.Common.CapturedImageCollection.add(jpeg("two.jpg", page(400, 300, Color.GRAY)).getAbsolutePath());

        String tiff = helper.buildTiffForLastCapture(new File(dir, "tiff").getAbsolutePath());
        // The ten-character "SUCCESS:::" prefix is followed by the path of the built file, so
        // substring(10) is that path.
        assertTrue(tiff, tiff.startsWith("SUCCESS:::"));
        assertEquals(2, tiffPages(new File(tiff.substring(10))));
        String pdf = helper.buildPDFForLastCapture(new File(dir, "pdf").getAbsolutePath());
        assertTrue(pdf, pdf.startsWith("SUCCESS:::"));
        assertEquals(2, pdfPages(new File(pdf.substring(10))));

        File tiffFile = new File(dir, "last.tif");
        // The Get variants take a full file path and report exactly that path back.
        assertEquals("SUCCESS:::" + tiffFile, helper.GetTiffForLastCapture(tiffFile.getAbsolutePath()));
        assertEquals(2, tiffPages(tiffFile));
        File pdfFile = new File(dir, "last.pdf");
        assertEquals("SUCCESS:::" + pdfFile, helper.GetPDFForLastCapture(pdfFile.getAbsolutePath()));
        assertEquals(2, pdfPages(pdfFile));

        // Copies only the first collection entry, so the list builders are checked with a single
        // page.
        ArrayList<String> one = new ArrayList<>(Config.Common.CapturedImageCollection.subList(0, 1));
        File single = new File(dir, "single.pdf");
        assertEquals("SUCCESS:::" + single, helper.BuildPDF(one, single.getAbsolutePath()));
        assertEquals(1, pdfPages(single));
        File singleTiff = new File(dir, "single.tif");
        assertEquals("SUCCESS:::" + singleTiff, helper.BuildTiff(one, singleTiff.getAbsolutePath()));
        assertEquals(1, tiffPages(singleTiff));
    }

    @Test
    public void buildersReportTheirErrors() throws Exception {
        // An empty path is refused before the collection is looked at.
        assertEquals("FAILED:::TIFF FILE PATH EMPTY", helper.buildTiffForLastCapture(""));
        // The collection is empty at this point, so there is nothing to build.
        assertEquals("FAILED:::NO LAST CAPTURED IMAGES AVAILABLE", helper.buildPDFForLastCapture(dir.getAbsolutePath()));
        Config.CaptureSupport.OutputPath = "";
        // The collection is made non-empty so that the empty OutputPath is what the call reports.
        Config.Common.CapturedImageCollection.add("x.jpg");
        assertEquals("FAILED:::IMAGE OutputPath EMPTY", helper.GetTiffForLastCapture(new File(dir, "x.tif").getAbsolutePath()));
        Config.CaptureSupport.OutputPath = dir.getAbsolutePath();

        // a missing input and an unwritable output both fail, and leave no file
        ArrayList<String> missing = new ArrayList<>(Arrays.asList(new File(dir, "missing.jpg").getAbsolutePath()));
        File tiff = new File(dir, "bad.tif");
        // The TIFF builder reports a missing input with this same text, and the target file must
        // not be left behind.
        assertEquals("FAILED:::PDF BUILD FAILED", helper.BuildTiff(missing, tiff.getAbsolutePath()));
        assertFalse(tiff.exists());
        ArrayList<String> good = new ArrayList<>(Arrays.asList(jpeg("good.jpg", page(50, 50, Color.WHITE)).getAbsolutePath()));
        // The output's parent folders do not exist, so the PDF cannot be written.
        assertEquals("FAILED:::PDF BUILD FAILED", helper.BuildPDF(good, new File(dir, "no/such/dir/out.pdf").getAbsolutePath()));
    }
}
