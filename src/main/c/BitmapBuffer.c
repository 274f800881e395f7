/*
 * libBitmapBuffer: the native screen buffer behind NdkBitmapBuffer.
 *
 * A buffer holds one keyframe as a BMP file: a 66-byte header (file header, info header and the
 * RGB565 bit masks) followed by the pixel rows, RGB565, width * 2 bytes each (ScreenDecoder sizes
 * the buffer as width * height * 2 + 66 and steps split-keyframe rows by width * 2), bottom-up as
 * BMP stores them. ScreenDecoder writes into it with append (keyframe chunks and the patch tail),
 * patchTheMap (the changed 1024-byte blocks of a screen patch) and reads it back with
 * getPartialBitmap, which fills an android.graphics.Bitmap through Bitmap.setPixels row for row in
 * stored order: the screen's ScreenMatrixContoller draws the bitmap flipped vertically.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_SIZE 66
#define BLOCK_SIZE 1024
#define MAX_BUFFERS 16

typedef struct {
    jweak owner;
    uint8_t *data;
    int capacity;
    int width, height;
} Buffer;

static Buffer buffers[MAX_BUFFERS];

/* The buffer of this NdkBitmapBuffer object, made when create is set. */
static Buffer *find(JNIEnv *env, jobject self, int create) {
    Buffer *free_slot = NULL;
    for (int i = 0; i < MAX_BUFFERS; i++) {
        if (buffers[i].owner == NULL) {
            if (!free_slot) free_slot = &buffers[i];
        } else if ((*env)->IsSameObject(env, buffers[i].owner, self)) {
            return &buffers[i];
        } else if ((*env)->IsSameObject(env, buffers[i].owner, NULL)) {  /* owner collected */
            free(buffers[i].data);
            (*env)->DeleteWeakGlobalRef(env, buffers[i].owner);
            memset(&buffers[i], 0, sizeof(Buffer));
            if (!free_slot) free_slot = &buffers[i];
        }
    }
    if (!create || !free_slot) return NULL;
    free_slot->owner = (*env)->NewWeakGlobalRef(env, self);
    return free_slot;
}

JNIEXPORT jint JNICALL Java_kr_co_zalnevik_libanchorlive_screenCore_NdkBitmapBuffer_createBuffer(
        JNIEnv *env, jobject self, jint size, jint width, jint height) {
    if (size <= 0 || width <= 0 || height <= 0 || size > 0x7fffffff - HEADER_SIZE) return -1;
    Buffer *b = find(env, self, 1);
    if (!b) return -1;
    free(b->data);
    b->data = calloc((size_t) size + HEADER_SIZE, 1);
    if (!b->data) return -1;
    b->capacity = size + HEADER_SIZE;
    b->width = width;
    b->height = height;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_zalnevik_libanchorlive_screenCore_NdkBitmapBuffer_clearBuffer(JNIEnv *env, jobject self) {
    Buffer *b = find(env, self, 0);
    if (!b) return 0;
    free(b->data);
    (*env)->DeleteWeakGlobalRef(env, b->owner);
    memset(b, 0, sizeof(Buffer));
    return 0;
}

/* Copies data[src .. src+length) to the buffer at dst; -1 when either range is out of bounds. */
JNIEXPORT jint JNICALL Java_kr_co_zalnevik_libanchorlive_screenCore_NdkBitmapBuffer_append(
        JNIEnv *env, jobject self, jbyteArray data, jint src, jint dst, jint length) {
    Buffer *b = find(env, self, 0);
    if (!b || !b->data || data == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, data);
    if (src < 0 || dst < 0 || length < 0 || (int64_t) src + length > n || (int64_t) dst + length > b->capacity) return -1;
    (*env)->GetByteArrayRegion(env, data, src, length, (jbyte *) b->data + dst);
    return length;
}

/* For each mask byte that is not 0, the next 1024 bytes of patch (from offset) replace that
 * block of the pixel area; returns the number of blocks written, or -1 on bad ranges. */
JNIEXPORT jint JNICALL Java_kr_co_zalnevik_libanchorlive_screenCore_NdkBitmapBuffer_patchTheMap(
        JNIEnv *env, jobject self, jbyteArray mask, jbyteArray patch, jint offset, jint length) {
    Buffer *b = find(env, self, 0);
    if (!b || !b->data || mask == NULL || patch == NULL) return -1;
    jsize mask_len = (*env)->GetArrayLength(env, mask), patch_len = (*env)->GetArrayLength(env, patch);
    if (offset < 0 || length < 0 || (int64_t) offset + length > patch_len) return -1;
    jbyte *m = (*env)->GetByteArrayElements(env, mask, NULL);
    int written = 0, pos = offset, end = offset + length;
    for (int i = 0; i < mask_len && pos < end; i++) {
        if (m[i] == 0) continue;
        int64_t at = HEADER_SIZE + (int64_t) i * BLOCK_SIZE;
        int n = end - pos < BLOCK_SIZE ? end - pos : BLOCK_SIZE;
        if (at + n > b->capacity) break;
        (*env)->GetByteArrayRegion(env, patch, pos, n, (jbyte *) b->data + at);
        pos += n;
        written++;
    }
    (*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);
    return written;
}

/* Draws the buffer's pixels into bmp (width x height, clipped to the buffer) with Bitmap.setPixels,
 * bitmap row y = stored row y. */
JNIEXPORT jint JNICALL Java_kr_co_zalnevik_libanchorlive_screenCore_NdkBitmapBuffer_getPartialBitmap(
        JNIEnv *env, jobject self, jobject bmp, jint width, jint height) {
    Buffer *b = find(env, self, 0);
    if (!b || !b->data || bmp == NULL || width <= 0 || height <= 0) return -1;
    int w = width < b->width ? width : b->width, h = height < b->height ? height : b->height;
    int stride = b->width * 2;
    if ((int64_t) HEADER_SIZE + (int64_t) stride * b->height > b->capacity) return -1;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (!pixels) return -1;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int y = 0; y < h; y++) {
        const uint8_t *row = b->data + HEADER_SIZE + (size_t) stride * y;
        for (int x = 0; x < w; x++) {
            uint16_t p = (uint16_t) (row[2 * x] | row[2 * x + 1] << 8);
            uint32_t r = (p >> 11) & 0x1f, g = (p >> 5) & 0x3f, bl = p & 0x1f;
            px[y * w + x] = (jint) (0xff000000u | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (bl << 3 | bl >> 2));
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID set_pixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, set_pixels, pixels, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
