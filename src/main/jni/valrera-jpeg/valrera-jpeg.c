/* Natives of com.valrera.imagetookit.NativeHelper for JPEG, through TurboJPEG: image size, and
 * recompression with a scaling factor, an EXIF rotation, maximum sizes and an optional thumbnail. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <turbojpeg.h>

#define FN(name) Java_com_valrera_imagetookit_NativeHelper_##name
#define SLOTS 64
#define THUMB_QUALITY 20 /* as the Bitmap path writes thumbnails */

static tjhandle slots[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct { unsigned char *px; int w, h; } image;

static void throw_runtime(JNIEnv *env, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), msg);
}

static void set_int(JNIEnv *env, jobject o, const char *name, jint v)
{
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), v);
}

static void set_long(JNIEnv *env, jobject o, const char *name, jlong v)
{
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"), v);
}

/* Scaled size w*scale x h*scale; if that passes a maximum, the size fitted to the maximums instead. */
static void target(int w, int h, double scale, int maxW, int maxH, int *tw, int *th)
{
    *tw = (int) (w * scale);
    *th = (int) (h * scale);
    if (maxW > 0 && maxH > 0 && (*tw > maxW || *th > maxH)) {
        if ((double) w / maxW >= (double) h / maxH) {
            *tw = maxW;
            *th = (int) ((long) maxW * h / w);
        } else {
            *th = maxH;
            *tw = (int) ((long) maxH * w / h);
        }
    }
    if (*tw < 1) *tw = 1;
    if (*th < 1) *th = 1;
}

/* Box-filter resize of packed RGB. */
static unsigned char *resize(const unsigned char *src, int sw, int sh, int dw, int dh)
{
    unsigned char *dst = malloc((size_t) dw * dh * 3);
    if (!dst) return NULL;
    for (int y = 0; y < dh; y++) {
        int y0 = (long) y * sh / dh, y1 = (long) (y + 1) * sh / dh;
        if (y1 <= y0) y1 = y0 + 1;
        for (int x = 0; x < dw; x++) {
            int x0 = (long) x * sw / dw, x1 = (long) (x + 1) * sw / dw;
            if (x1 <= x0) x1 = x0 + 1;
            unsigned sum[3] = {0, 0, 0}, n = (unsigned) ((x1 - x0) * (y1 - y0));
            for (int yy = y0; yy < y1; yy++)
                for (int xx = x0; xx < x1; xx++)
                    for (int c = 0; c < 3; c++) sum[c] += src[((size_t) yy * sw + xx) * 3 + c];
            for (int c = 0; c < 3; c++) dst[((size_t) y * dw + x) * 3 + c] = (unsigned char) ((sum[c] + n / 2) / n);
        }
    }
    return dst;
}

/* Clockwise rotation of packed RGB by 90, 180 or 270 degrees. */
static unsigned char *rotate(const unsigned char *src, int w, int h, int rot)
{
    unsigned char *dst = malloc((size_t) w * h * 3);
    if (!dst) return NULL;
    int dw = rot == 180 ? w : h;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int dx = rot == 90 ? h - 1 - y : rot == 180 ? w - 1 - x : y;
            int dy = rot == 90 ? x : rot == 180 ? h - 1 - y : w - 1 - x;
            memcpy(dst + ((size_t) dy * dw + dx) * 3, src + ((size_t) y * w + x) * 3, 3);
        }
    return dst;
}

/* Decodes the JPEG, rotates it and brings it to the target size, which is taken from scale and the
 * maximums applied to the rotated size. Returns 0, or -1 with the message in err. */
static int load(const unsigned char *jpg, unsigned long len, int rotation, double scale, int desiredW,
                int desiredH, int maxW, int maxH, image *out, const char **err)
{
    tjhandle tj = tjInitDecompress();
    int w, h, subsamp, cs, n, ret = -1;
    unsigned char *px = NULL, *tmp;
    out->px = NULL;
    if (!tj || tjDecompressHeader3(tj, jpg, len, &w, &h, &subsamp, &cs) != 0) goto done;
    rotation = ((rotation % 360) + 360) % 360;
    if (rotation % 90) rotation = 0;
    int turned = rotation == 90 || rotation == 270, ow = turned ? h : w, oh = turned ? w : h, tw, th;
    if (scale <= 0) scale = desiredW > 0 ? (double) desiredW / ow : desiredH > 0 ? (double) desiredH / oh : 1;
    target(ow, oh, scale, maxW, maxH, &tw, &th);
    int uw = turned ? th : tw, uh = turned ? tw : th; /* target before rotation */
    /* smallest TurboJPEG scaling factor that still gives at least the target size */
    tjscalingfactor *sf = tjGetScalingFactors(&n), best = {1, 1}, largest = {1, 1};
    double bestv = 1e9;
    for (int i = 0; i < n; i++) {
        double v = (double) sf[i].num / sf[i].denom;
        if (v > (double) largest.num / largest.denom) largest = sf[i];
        if (TJSCALED(w, sf[i]) >= uw && TJSCALED(h, sf[i]) >= uh && v < bestv) {
            bestv = v;
            best = sf[i];
        }
    }
    if (bestv == 1e9) best = largest;
    int sw = TJSCALED(w, best), sh = TJSCALED(h, best);
    px = malloc((size_t) sw * sh * 3);
    if (!px || tjDecompress2(tj, jpg, len, px, sw, 0, sh, TJPF_RGB, 0) != 0) goto done;
    if (sw != uw || sh != uh) {
        if (!(tmp = resize(px, sw, sh, uw, uh))) goto done;
        free(px);
        px = tmp;
    }
    if (rotation) {
        if (!(tmp = rotate(px, uw, uh, rotation))) goto done;
        free(px);
        px = tmp;
    }
    out->px = px;
    out->w = tw;
    out->h = th;
    px = NULL;
    ret = 0;
done:
    static __thread char msg[256];
    if (ret) snprintf(msg, sizeof msg, "%s", tj ? tjGetErrorStr2(tj) : "TurboJPEG init failed");
    if (ret) *err = msg;
    free(px);
    if (tj) tjDestroy(tj);
    return ret;
}

/* Encodes packed RGB; the buffer is freed with tjFree. */
static int encode(const image *img, int quality, unsigned char **jpg, unsigned long *len)
{
    tjhandle tj = tjInitCompress();
    *jpg = NULL;
    *len = 0;
    int ret = tj ? tjCompress2(tj, img->px, img->w, 0, img->h, TJPF_RGB, jpg, len, TJSAMP_420, quality, 0) : -1;
    if (tj) tjDestroy(tj);
    return ret;
}

static long write_file(const char *path, const unsigned char *data, unsigned long len)
{
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    size_t n = fwrite(data, 1, len, f);
    return fclose(f) == 0 && n == len ? (long) len : -1;
}

JNIEXPORT jint JNICALL FN(tjInitDecompressor)(JNIEnv *env, jclass cls)
{
    int id = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS && id < 0; i++)
        if (!slots[i] && (slots[i] = tjInitDecompress())) id = i;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jint JNICALL FN(tjDestroy)(JNIEnv *env, jclass cls, jint id)
{
    if (id < 0 || id >= SLOTS) return -1;
    pthread_mutex_lock(&lock);
    int ret = slots[id] ? tjDestroy(slots[id]) : -1;
    slots[id] = NULL;
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jobject JNICALL FN(tjGetImageInfo)(JNIEnv *env, jclass cls, jint id, jbyteArray data, jint len, jobject out)
{
    int w, h, subsamp, cs;
    tjhandle tj = id >= 0 && id < SLOTS ? slots[id] : NULL;
    if (!tj) {
        throw_runtime(env, "no decompressor");
        return NULL;
    }
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    int r = tjDecompressHeader3(tj, (unsigned char *) buf, (unsigned long) len, &w, &h, &subsamp, &cs);
    (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    if (r != 0) {
        throw_runtime(env, tjGetErrorStr2(tj));
        return NULL;
    }
    set_int(env, out, "width", w);
    set_int(env, out, "height", h);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(tjCompressByByte)(JNIEnv *env, jclass cls, jbyteArray src, jint len, jint quality,
        jint rotation, jdouble scale, jint desiredW, jint desiredH)
{
    image img;
    const char *err = NULL;
    unsigned char *jpg = NULL;
    unsigned long jlen;
    jbyteArray result = NULL;
    jbyte *buf = (*env)->GetByteArrayElements(env, src, NULL);
    int r = load((unsigned char *) buf, (unsigned long) len, rotation, scale, desiredW, desiredH, 0, 0, &img, &err);
    (*env)->ReleaseByteArrayElements(env, src, buf, JNI_ABORT);
    if (r != 0) {
        throw_runtime(env, err);
        return NULL;
    }
    if (encode(&img, quality, &jpg, &jlen) == 0 && (result = (*env)->NewByteArray(env, (jsize) jlen)))
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) jlen, (jbyte *) jpg);
    else if (!(*env)->ExceptionCheck(env))
        throw_runtime(env, "JPEG compression failed");
    tjFree(jpg);
    free(img.px);
    return result;
}

/* Fills ret: ret 1 on success, -1 on failure; sizes and file lengths of the picture and thumbnail. */
JNIEXPORT jobject JNICALL FN(tjCompressByPath)(JNIEnv *env, jclass cls, jstring srcPath, jstring destPath,
        jint quality, jint rotation, jdouble scale, jint desiredW, jint desiredH, jint maxW, jint maxH,
        jboolean writeThumb, jstring thumbPath, jint thumbMaxW, jint thumbMaxH, jobject ret)
{
    const char *src = (*env)->GetStringUTFChars(env, srcPath, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destPath, NULL);
    const char *thumb = writeThumb && thumbPath ? (*env)->GetStringUTFChars(env, thumbPath, NULL) : NULL;
    const char *err = NULL;
    unsigned char *data = NULL, *jpg = NULL;
    unsigned long jlen;
    long flen = -1, destLen = -1, thumbLen = 0;
    image img = {NULL, 0, 0}, small = {NULL, 0, 0};
    int ok = 0;
    FILE *f = fopen(src, "rb");
    if (f && fseek(f, 0, SEEK_END) == 0 && (flen = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
            && (data = malloc(flen)) && fread(data, 1, flen, f) == (size_t) flen
            && load(data, flen, rotation, scale, desiredW, desiredH, maxW, maxH, &img, &err) == 0
            && encode(&img, quality, &jpg, &jlen) == 0) {
        destLen = write_file(dest, jpg, jlen);
        ok = destLen >= 0;
    }
    if (f) fclose(f);
    if (ok && thumb) {
        target(img.w, img.h, 1, thumbMaxW, thumbMaxH, &small.w, &small.h);
        tjFree(jpg);
        jpg = NULL;
        ok = (small.px = resize(img.px, img.w, img.h, small.w, small.h)) && encode(&small, THUMB_QUALITY, &jpg, &jlen) == 0
                && (thumbLen = write_file(thumb, jpg, jlen)) >= 0;
    }
    set_int(env, ret, "ret", ok ? 1 : -1);
    if (ok) {
        set_int(env, ret, "width", img.w);
        set_int(env, ret, "height", img.h);
        set_int(env, ret, "thumbWidth", small.w);
        set_int(env, ret, "thumbHeight", small.h);
        set_long(env, ret, "destPicLength", destLen);
        set_long(env, ret, "thumbPicLength", thumbLen);
    }
    tjFree(jpg);
    free(data);
    free(img.px);
    free(small.px);
    (*env)->ReleaseStringUTFChars(env, srcPath, src);
    (*env)->ReleaseStringUTFChars(env, destPath, dest);
    if (thumb) (*env)->ReleaseStringUTFChars(env, thumbPath, thumb);
    return ret;
}
