/* Natives of com.valrera.speechtookit.OpusTool used by OpusRecorder and OpusPlayer:
 * recording to an Ogg Opus file through libopusenc, reading one through libopusfile (48 kHz PCM16).
 * One recording and one open file at a time. Returns 1 for success, 0 for failure. */
#include <jni.h>
#include <opusenc.h>
#include <opusfile.h>

#define FN(name) Java_com_valrera_speechtookit_OpusTool_##name

static OggOpusEnc *enc;
static int enc_channels;
static OggOpusFile *of;
static int finished, size;
static ogg_int64_t pcm_offset;

JNIEXPORT jint JNICALL FN(startRecording)(JNIEnv *env, jobject thiz, jstring path, jint rate, jint channels, jint bitrate)
{
    int err;
    if (enc) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    OggOpusComments *comments = ope_comments_create();
    enc = ope_encoder_create_file(p, comments, rate, channels, 0, &err);
    ope_comments_destroy(comments);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!enc) return 0;
    ope_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate));
    enc_channels = channels;
    return 1;
}

JNIEXPORT jint JNICALL FN(writeFrame)(JNIEnv *env, jobject thiz, jobject buffer, jint len)
{
    const opus_int16 *pcm = (*env)->GetDirectBufferAddress(env, buffer);
    if (!enc || !pcm || len <= 0) return 0;
    return ope_encoder_write(enc, pcm, len / 2 / enc_channels) == OPE_OK;
}

JNIEXPORT void JNICALL FN(stopRecording)(JNIEnv *env, jobject thiz)
{
    if (!enc) return;
    ope_encoder_drain(enc);
    ope_encoder_destroy(enc);
    enc = NULL;
}

JNIEXPORT jint JNICALL FN(isOpusFile)(JNIEnv *env, jobject thiz, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    OggOpusFile *f = op_test_file(p, NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    op_free(f);
    return 1;
}

JNIEXPORT jint JNICALL FN(openOpusFile)(JNIEnv *env, jobject thiz, jstring path)
{
    if (of) op_free(of);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    of = op_open_file(p, NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    finished = size = 0;
    pcm_offset = 0;
    return of != NULL;
}

JNIEXPORT void JNICALL FN(closeOpusFile)(JNIEnv *env, jobject thiz)
{
    if (of) op_free(of);
    of = NULL;
}

/* Fills the direct buffer with up to capacity bytes of PCM; getSize/getFinished/getPcmOffset tell the result. */
JNIEXPORT void JNICALL FN(readOpusFile)(JNIEnv *env, jobject thiz, jobject buffer, jint capacity)
{
    opus_int16 *pcm = (*env)->GetDirectBufferAddress(env, buffer);
    size = 0;
    if (!of || !pcm) { finished = 1; return; }
    int ch = op_channel_count(of, -1), total = capacity / 2, got = 0;
    while (got + ch <= total) {
        int n = op_read(of, pcm + got, total - got, NULL);
        if (n == OP_HOLE) continue;
        if (n <= 0) { finished = 1; break; }
        got += n * op_channel_count(of, -1);
    }
    size = got * 2;
    pcm_offset = op_pcm_tell(of);
}

JNIEXPORT jint JNICALL FN(seekOpusFile)(JNIEnv *env, jobject thiz, jfloat position)
{
    if (!of) return 0;
    ogg_int64_t total = op_pcm_total(of, -1);
    if (op_pcm_seek(of, (ogg_int64_t) (total * position)) != 0) return 0;
    finished = 0;
    pcm_offset = op_pcm_tell(of);
    return 1;
}

JNIEXPORT jint JNICALL FN(getFinished)(JNIEnv *env, jobject thiz) { return finished; }
JNIEXPORT jint JNICALL FN(getSize)(JNIEnv *env, jobject thiz) { return size; }
JNIEXPORT jlong JNICALL FN(getPcmOffset)(JNIEnv *env, jobject thiz) { return pcm_offset; }
JNIEXPORT jint JNICALL FN(getChannelCount)(JNIEnv *env, jobject thiz) { return of ? op_channel_count(of, -1) : 0; }
JNIEXPORT jlong JNICALL FN(getTotalPcmDuration)(JNIEnv *env, jobject thiz) { return of ? op_pcm_total(of, -1) : 0; }
