/*
 * imghlp: the native side of com.evdalix.quickcapture.sdk.ImgHelper.
 * A handle holds the settings; the required page size, the JPEG quality and the sampling factor
 * follow from them; TIFF (libtiff) and PDF files are built from lists of JPEG files (libjpeg).
 */
#include <jni.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jpeglib.h>
#include <tiffio.h>

/* Ordinals of ImgHelper.ImageQuality and ImgHelper.LayoutType */
enum { PHOTO_QUALITY, DOCUMENT_QUALITY, COMPRESSED_DOCUMENT };
enum { A0, A1, A2, A3, A4, A5, A6, A7, PHOTO, CUSTOM };

typedef struct {
    int imageQuality;
    int pageLayout;
    int customWidth;
    int customHeight;
    int dpi;
    int maxSize;
} Settings;

/* ISO 216 A-series sizes in millimetres, width x height, portrait */
static const int PAPER_MM[8][2] = {
    {841, 1189}, {594, 841}, {420, 594}, {297, 420}, {210, 297}, {148, 210}, {105, 148}, {74, 105}
};

#define SETTINGS(handle) ((Settings *) (intptr_t) (handle))

/* Nothing to keep here: ImgHelper draws the watermark itself (addWatermark) while it is not unlocked. */
JNIEXPORT void JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_enableWatermark(JNIEnv *env, jclass cls) {
}

/* The licence check: no key can be had here, so it always refuses. */
JNIEXPORT jboolean JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_unlockLibrary(
        JNIEnv *env, jclass cls, jobject context, jstring licence, jobject outError) {
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_init(JNIEnv *env, jobject self) {
    Settings *settings = calloc(1, sizeof(Settings));
    if (settings == NULL) {
        return 0;
    }
    settings->imageQuality = DOCUMENT_QUALITY;
    settings->pageLayout = A4;
    settings->dpi = 200;
    settings->maxSize = 0; /* no limit */
    return (jlong) (intptr_t) settings;
}

#define SETTING(name, field) \
    JNIEXPORT void JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_set##name(JNIEnv *env, jobject self, jlong handle, jint value) { \
        SETTINGS(handle)->field = value; \
    } \
    JNIEXPORT jint JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_get##name(JNIEnv *env, jobject self, jlong handle) { \
        return SETTINGS(handle)->field; \
    }

SETTING(ImageQuality, imageQuality)
SETTING(PageLayout, pageLayout)
SETTING(CustomWidth, customWidth)
SETTING(CustomHeight, customHeight)
SETTING(DPI, dpi)
SETTING(MaxSize, maxSize)

/* The page size in pixels that the settings ask for; 0 x 0 means the image keeps its own size. */
static void required_size(const Settings *s, int *width, int *height) {
    if (s->pageLayout >= A0 && s->pageLayout <= A7) {
        *width = (int) (PAPER_MM[s->pageLayout][0] * s->dpi / 25.4 + 0.5);
        *height = (int) (PAPER_MM[s->pageLayout][1] * s->dpi / 25.4 + 0.5);
    } else if (s->pageLayout == CUSTOM) {
        *width = s->customWidth;
        *height = s->customHeight;
    } else { /* PHOTO: the photo's own size, bounded by the maximum size */
        *width = s->maxSize;
        *height = s->maxSize;
    }
    if (s->maxSize > 0 && (*width > s->maxSize || *height > s->maxSize)) {
        double scale = (double) s->maxSize / (*width > *height ? *width : *height);
        *width = (int) (*width * scale);
        *height = (int) (*height * scale);
    }
}

JNIEXPORT jint JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_getRequiredWidth(JNIEnv *env, jobject self, jlong handle) {
    int width, height;
    required_size(SETTINGS(handle), &width, &height);
    return width;
}

JNIEXPORT jint JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_getRequiredHeight(JNIEnv *env, jobject self, jlong handle) {
    int width, height;
    required_size(SETTINGS(handle), &width, &height);
    return height;
}

JNIEXPORT jint JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_getJPEGQuality(JNIEnv *env, jobject self, jlong handle) {
    switch (SETTINGS(handle)->imageQuality) {
        case PHOTO_QUALITY: return 95;
        case COMPRESSED_DOCUMENT: return 50;
        default: return 80;
    }
}

/* The one factor that fits the raw size into the required size; 1.0 when it fits already. */
JNIEXPORT jfloat JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_getSamplingSize(
        JNIEnv *env, jobject self, jlong handle, jint rawHeight, jint rawWidth, jint reqHeight, jint reqWidth) {
    if (rawHeight <= 0 || rawWidth <= 0 || reqHeight <= 0 || reqWidth <= 0
            || (rawHeight <= reqHeight && rawWidth <= reqWidth)) {
        return 1.0f;
    }
    float heightRatio = (float) reqHeight / rawHeight;
    float widthRatio = (float) reqWidth / rawWidth;
    return heightRatio < widthRatio ? heightRatio : widthRatio;
}

/* ---- JPEG decoding and encoding ---- */

typedef struct {
    struct jpeg_error_mgr base;
    jmp_buf jump;
} JpegError;

static void jpeg_fail(j_common_ptr info) {
    longjmp(((JpegError *) info->err)->jump, 1);
}

typedef struct {
    unsigned char *pixels;
    int width, height, components; /* components: 1 (grey) or 3 (RGB) */
} Image;

static int load_jpeg(const char *path, Image *image) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return -1;
    }
    struct jpeg_decompress_struct info;
    JpegError error;
    info.err = jpeg_std_error(&error.base);
    error.base.error_exit = jpeg_fail;
    image->pixels = NULL;
    if (setjmp(error.jump)) {
        jpeg_destroy_decompress(&info);
        fclose(file);
        free(image->pixels);
        image->pixels = NULL;
        return -2;
    }
    jpeg_create_decompress(&info);
    jpeg_stdio_src(&info, file);
    jpeg_read_header(&info, TRUE);
    info.out_color_space = info.jpeg_color_space == JCS_GRAYSCALE ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_start_decompress(&info);
    image->width = info.output_width;
    image->height = info.output_height;
    image->components = info.output_components;
    size_t stride = (size_t) image->width * image->components;
    image->pixels = malloc(stride * image->height);
    if (image->pixels == NULL) {
        longjmp(error.jump, 1);
    }
    while (info.output_scanline < info.output_height) {
        JSAMPROW row = image->pixels + stride * info.output_scanline;
        jpeg_read_scanlines(&info, &row, 1);
    }
    jpeg_finish_decompress(&info);
    jpeg_destroy_decompress(&info);
    fclose(file);
    return 0;
}

static int encode_jpeg(const Image *image, int quality, unsigned char **out, unsigned long *size) {
    struct jpeg_compress_struct info;
    JpegError error;
    info.err = jpeg_std_error(&error.base);
    error.base.error_exit = jpeg_fail;
    *out = NULL;
    *size = 0;
    if (setjmp(error.jump)) {
        jpeg_destroy_compress(&info);
        free(*out);
        *out = NULL;
        return -1;
    }
    jpeg_create_compress(&info);
    jpeg_mem_dest(&info, out, size);
    info.image_width = image->width;
    info.image_height = image->height;
    info.input_components = image->components;
    info.in_color_space = image->components == 1 ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_set_defaults(&info);
    jpeg_set_quality(&info, quality, TRUE);
    jpeg_start_compress(&info, TRUE);
    size_t stride = (size_t) image->width * image->components;
    while (info.next_scanline < info.image_height) {
        JSAMPROW row = image->pixels + stride * info.next_scanline;
        jpeg_write_scanlines(&info, &row, 1);
    }
    jpeg_finish_compress(&info);
    jpeg_destroy_compress(&info);
    return 0;
}

/* ---- Builders ---- */

/* The input's path: relative paths are taken from the working directory. */
static char *input_path(JNIEnv *env, jstring workingDirectory, jobjectArray files, int index) {
    jstring name = (jstring) (*env)->GetObjectArrayElement(env, files, index);
    if (name == NULL) {
        return NULL;
    }
    const char *file = (*env)->GetStringUTFChars(env, name, NULL);
    const char *dir = workingDirectory == NULL ? NULL : (*env)->GetStringUTFChars(env, workingDirectory, NULL);
    size_t length = strlen(file) + (dir ? strlen(dir) : 0) + 2;
    char *path = malloc(length);
    if (path != NULL) {
        if (file[0] != '/' && dir != NULL && dir[0] != '\0') {
            snprintf(path, length, "%s/%s", dir, file);
        } else {
            snprintf(path, length, "%s", file);
        }
    }
    if (dir) {
        (*env)->ReleaseStringUTFChars(env, workingDirectory, dir);
    }
    (*env)->ReleaseStringUTFChars(env, name, file);
    (*env)->DeleteLocalRef(env, name);
    return path;
}

static int write_tiff_page(TIFF *tiff, const Image *image, int dpiX, int dpiY, int quality) {
    TIFFSetField(tiff, TIFFTAG_IMAGEWIDTH, image->width);
    TIFFSetField(tiff, TIFFTAG_IMAGELENGTH, image->height);
    TIFFSetField(tiff, TIFFTAG_BITSPERSAMPLE, 8);
    TIFFSetField(tiff, TIFFTAG_SAMPLESPERPIXEL, image->components);
    TIFFSetField(tiff, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
    TIFFSetField(tiff, TIFFTAG_COMPRESSION, COMPRESSION_JPEG);
    if (image->components == 3) {
        TIFFSetField(tiff, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_YCBCR);
        TIFFSetField(tiff, TIFFTAG_JPEGCOLORMODE, JPEGCOLORMODE_RGB);
    } else {
        TIFFSetField(tiff, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISBLACK);
    }
    TIFFSetField(tiff, TIFFTAG_JPEGQUALITY, quality);
    TIFFSetField(tiff, TIFFTAG_ROWSPERSTRIP, 16);
    TIFFSetField(tiff, TIFFTAG_RESOLUTIONUNIT, RESUNIT_INCH);
    TIFFSetField(tiff, TIFFTAG_XRESOLUTION, (float) dpiX);
    TIFFSetField(tiff, TIFFTAG_YRESOLUTION, (float) dpiY);
    size_t stride = (size_t) image->width * image->components;
    for (int row = 0; row < image->height; row++) {
        if (TIFFWriteScanline(tiff, image->pixels + stride * row, row, 0) < 0) {
            return -1;
        }
    }
    return TIFFWriteDirectory(tiff) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_createTiffFileFromJpegArray(
        JNIEnv *env, jobject self, jlong handle, jstring workingDirectory, jobjectArray files, jstring output,
        jint dpiX, jint dpiY, jint quality) {
    int count = files == NULL ? 0 : (*env)->GetArrayLength(env, files);
    if (count == 0 || output == NULL) {
        return 1;
    }
    const char *outputPath = (*env)->GetStringUTFChars(env, output, NULL);
    TIFF *tiff = TIFFOpen(outputPath, "w");
    int result = tiff == NULL ? 2 : 0;
    for (int i = 0; i < count && result == 0; i++) {
        char *path = input_path(env, workingDirectory, files, i);
        Image image;
        if (path == NULL || load_jpeg(path, &image) != 0) {
            result = 3;
        } else {
            if (write_tiff_page(tiff, &image, dpiX, dpiY, quality) != 0) {
                result = 4;
            }
            free(image.pixels);
        }
        free(path);
    }
    if (tiff != NULL) {
        TIFFClose(tiff);
        if (result != 0) {
            remove(outputPath);
        }
    }
    (*env)->ReleaseStringUTFChars(env, output, outputPath);
    return result;
}

JNIEXPORT jint JNICALL Java_com_evdalix_quickcapture_sdk_ImgHelper_createPdfFileFromJpegArray(
        JNIEnv *env, jobject self, jlong handle, jstring workingDirectory, jobjectArray files, jstring output,
        jint dpiX, jint dpiY, jint quality) {
    int count = files == NULL ? 0 : (*env)->GetArrayLength(env, files);
    if (count == 0 || output == NULL || dpiX <= 0 || dpiY <= 0) {
        return 1;
    }
    const char *outputPath = (*env)->GetStringUTFChars(env, output, NULL);
    FILE *pdf = fopen(outputPath, "wb");
    if (pdf == NULL) {
        (*env)->ReleaseStringUTFChars(env, output, outputPath);
        return 2;
    }
    /* Objects: 1 catalog, 2 page tree, then for page i: 3+3i page, 4+3i contents, 5+3i image */
    int objects = 2 + 3 * count;
    long *offsets = calloc(objects + 1, sizeof(long));
    int result = offsets == NULL ? 5 : 0;
    if (result == 0) {
        fprintf(pdf, "%%PDF-1.4\n");
        offsets[1] = ftell(pdf);
        fprintf(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets[2] = ftell(pdf);
        fprintf(pdf, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", count);
        for (int i = 0; i < count; i++) {
            fprintf(pdf, " %d 0 R", 3 + 3 * i);
        }
        fprintf(pdf, " ] >>\nendobj\n");
    }
    for (int i = 0; i < count && result == 0; i++) {
        char *path = input_path(env, workingDirectory, files, i);
        Image image;
        unsigned char *jpeg = NULL;
        unsigned long size = 0;
        if (path == NULL || load_jpeg(path, &image) != 0) {
            result = 3;
        } else {
            if (encode_jpeg(&image, quality, &jpeg, &size) != 0) {
                result = 4;
            } else {
                int page = 3 + 3 * i;
                double width = image.width * 72.0 / dpiX;
                double height = image.height * 72.0 / dpiY;
                char content[128];
                int length = snprintf(content, sizeof content, "q %.2f 0 0 %.2f 0 0 cm /Im0 Do Q\n", width, height);
                offsets[page] = ftell(pdf);
                fprintf(pdf, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f]"
                        " /Resources << /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>\nendobj\n",
                        page, width, height, page + 2, page + 1);
                offsets[page + 1] = ftell(pdf);
                fprintf(pdf, "%d 0 obj\n<< /Length %d >>\nstream\n%sendstream\nendobj\n", page + 1, length, content);
                offsets[page + 2] = ftell(pdf);
                fprintf(pdf, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /%s"
                        " /BitsPerComponent 8 /Filter /DCTDecode /Length %lu >>\nstream\n",
                        page + 2, image.width, image.height, image.components == 1 ? "DeviceGray" : "DeviceRGB", size);
                fwrite(jpeg, 1, size, pdf);
                fprintf(pdf, "\nendstream\nendobj\n");
                free(jpeg);
            }
            free(image.pixels);
        }
        free(path);
    }
    if (result == 0) {
        long xref = ftell(pdf);
        fprintf(pdf, "xref\n0 %d\n0000000000 65535 f \n", objects + 1);
        for (int i = 1; i <= objects; i++) {
            fprintf(pdf, "%010ld 00000 n \n", offsets[i]);
        }
        fprintf(pdf, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", objects + 1, xref);
    }
    if (fclose(pdf) != 0 && result == 0) {
        result = 6;
    }
    if (result != 0) {
        remove(outputPath);
    }
    free(offsets);
    (*env)->ReleaseStringUTFChars(env, output, outputPath);
    return result;
}
