/* Native of com.valrera.imagetookit.NativeHelper for PNG: quantises a PNG file to a palette of at
 * most 256 colours through libimagequant (quality 0..quality, as pngquant), read and written with libpng. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <png.h>
#include <libimagequant.h>

/* Returns 1 on success, -1 on failure. src and dest may be the same file. */
JNIEXPORT jint JNICALL Java_com_valrera_imagetookit_NativeHelper_nativePngQuantFile(JNIEnv *env, jclass cls,
        jstring srcPath, jstring destPath, jint quality)
{
    const char *src = (*env)->GetStringUTFChars(env, srcPath, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destPath, NULL);
    png_image in, out;
    unsigned char *rgba = NULL, *indices = NULL;
    liq_attr *attr = liq_attr_create();
    liq_image *image = NULL;
    liq_result *res = NULL;
    int ok = 0;
    memset(&in, 0, sizeof in);
    memset(&out, 0, sizeof out);
    in.version = out.version = PNG_IMAGE_VERSION;
    if (png_image_begin_read_from_file(&in, src)) {
        in.format = PNG_FORMAT_RGBA;
        if ((rgba = malloc(PNG_IMAGE_SIZE(in))) && png_image_finish_read(&in, NULL, rgba, 0, NULL)
                && (indices = malloc((size_t) in.width * in.height))
                && liq_set_quality(attr, 0, quality < 0 ? 0 : quality > 100 ? 100 : quality) == LIQ_OK
                && (image = liq_image_create_rgba(attr, rgba, in.width, in.height, 0))
                && liq_image_quantize(image, attr, &res) == LIQ_OK) {
            liq_set_dithering_level(res, 1.0f);
            if (liq_write_remapped_image(res, image, indices, (size_t) in.width * in.height) == LIQ_OK) {
                const liq_palette *pal = liq_get_palette(res);
                out.width = in.width;
                out.height = in.height;
                out.format = PNG_FORMAT_RGBA | PNG_FORMAT_FLAG_COLORMAP;
                out.colormap_entries = pal->count;
                ok = png_image_write_to_file(&out, dest, 0, indices, 0, pal->entries) != 0;
            }
        }
    }
    png_image_free(&in);
    png_image_free(&out);
    if (res) liq_result_destroy(res);
    if (image) liq_image_destroy(image);
    liq_attr_destroy(attr);
    free(rgba);
    free(indices);
    (*env)->ReleaseStringUTFChars(env, srcPath, src);
    (*env)->ReleaseStringUTFChars(env, destPath, dest);
    return ok ? 1 : -1;
}
