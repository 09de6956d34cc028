/*
 * Stand-in for the native video/USB layer libvideo_feed_NativeInterface (device drivers and video
 * decoders that cannot be had here). It keeps the state that the Java side sets: the source it was
 * asked to connect to, the preview surface, the USB file descriptors. Bytes really move: a UDP
 * video source is received on its port (datagrams count as frames, nothing is decoded), and
 * MAVLink shared over the video serial link is read from and written to the given descriptor.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define FN(name) Java_com_garleno_ignispixhawk_video_1feed_NativeInterface_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char source[512] = "";
static int previewSurfaceSet = 0;
static int serialFd = -1;        /* USB serial carrying video and MAVLink */
static int sharingFd = -1;       /* USB serial MAVLink is shared on */
static long long bytesShared = 0;
static int rndisIp = 0, rndisPort = 0;
static int udpSocket = -1, udpPort = -1;
static pthread_t udpThread;
static volatile int udpRunning = 0;
static long long lastFrameMillis = 0;
static int framesThisSecond = 0, framesLastSecond = 0;
static long long secondStart = 0;
static int debugStep = 0;

static long long nowMillis(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void countFrame(long long now) {
    if (now - secondStart >= 1000) {
        framesLastSecond = now - secondStart < 2000 ? framesThisSecond : 0;
        framesThisSecond = 0;
        secondStart = now;
    }
    framesThisSecond++;
    lastFrameMillis = now;
}

static void *receiveUdp(void *unused) {
    char buffer[65536];
    while (udpRunning) {
        struct pollfd p = {udpSocket, POLLIN, 0};
        if (poll(&p, 1, 100) <= 0) continue;
        if (recv(udpSocket, buffer, sizeof buffer, 0) > 0) {
            pthread_mutex_lock(&lock);
            countFrame(nowMillis());
            pthread_mutex_unlock(&lock);
        }
    }
    return NULL;
}

static void disconnectAll(void) {
    if (udpRunning) {
        udpRunning = 0;
        pthread_join(udpThread, NULL);
    }
    if (udpSocket >= 0) close(udpSocket);
    udpSocket = -1;
    serialFd = -1;
    source[0] = 0;
    framesThisSecond = framesLastSecond = 0;
}

JNIEXPORT void JNICALL FN(nativeDisconnect)(JNIEnv *env, jobject self) {
    disconnectAll();
}

JNIEXPORT jint JNICALL FN(nativeConnectRtsp)(JNIEnv *env, jobject self, jstring url) {
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    char wanted[sizeof source];
    snprintf(wanted, sizeof wanted, "RTSP %s", u);
    /* VideoFeed connects its source on every pass: the source already connected is kept. */
    if (strcmp(wanted, source) != 0) {
        disconnectAll();
        strcpy(source, wanted);
    }
    (*env)->ReleaseStringUTFChars(env, url, u);
    return 0;
}

/* Called as (ip, port): the video arrives as UDP datagrams on port. */
JNIEXPORT jint JNICALL FN(nativeConnectDa)(JNIEnv *env, jobject self, jint ip, jint port) {
    if (udpRunning && udpPort == port) return 0;
    disconnectAll();
    udpPort = port;
    snprintf(source, sizeof source, "UDP port %d", port);
    udpSocket = socket(AF_INET, SOCK_DGRAM, 0);
    struct sockaddr_in address;
    memset(&address, 0, sizeof address);
    address.sin_family = AF_INET;
    address.sin_port = htons((unsigned short) port);
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    if (udpSocket < 0 || bind(udpSocket, (struct sockaddr *) &address, sizeof address) != 0) {
        snprintf(source, sizeof source, "UDP port %d: %s", port, strerror(errno));
        if (udpSocket >= 0) close(udpSocket);
        udpSocket = -1;
        return -1;
    }
    udpRunning = 1;
    pthread_create(&udpThread, NULL, receiveUdp, NULL);
    return 0;
}

/* Called as (fd, outEndpoint, inEndpoint). */
JNIEXPORT jint JNICALL FN(nativeConnectUsbSerial)(JNIEnv *env, jobject self, jint fd, jint outEndpoint, jint inEndpoint) {
    disconnectAll();
    serialFd = fd;
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    snprintf(source, sizeof source, "USB serial fd %d (out 0x%x, in 0x%x)", fd, outEndpoint, inEndpoint);
    return 0;
}

/* Called as (fd, inEndpoint, outEndpoint). */
JNIEXPORT jint JNICALL FN(nativeConnectUsbSerialForSharing)(JNIEnv *env, jobject self, jint fd, jint inEndpoint, jint outEndpoint) {
    sharingFd = fd;
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeConnectUsbRndis)(JNIEnv *env, jobject self, jint fd, jint bulkOut, jint bulkIn, jint interruptIn, jint ip, jint port, jint ip2, jint port2) {
    disconnectAll();
    rndisIp = ip;
    rndisPort = port;
    snprintf(source, sizeof source, "USB RNDIS fd %d, %d.%d.%d.%d:%d", fd, (ip >> 24) & 255, (ip >> 16) & 255, (ip >> 8) & 255, ip & 255, port);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeConnect)(JNIEnv *env, jobject self, jint vid, jint pid, jint fd, jint busnum, jint devaddr, jstring usbfs, jint usbFlags, jint arrayCapacity) {
    disconnectAll();
    snprintf(source, sizeof source, "USB camera %04x:%04x fd %d", vid, pid, fd);
    return 0;
}

JNIEXPORT jstring JNICALL FN(getStatus)(JNIEnv *env, jobject self) {
    char status[1024];
    pthread_mutex_lock(&lock);
    long long age = lastFrameMillis ? nowMillis() - lastFrameMillis : -1;
    snprintf(status, sizeof status, "%s%s%s, %d frames/s%s",
             source[0] ? "Video source: " : "No video source", source,
             previewSurfaceSet ? ", preview surface set" : ", no preview surface", framesLastSecond,
             age >= 0 && age < 1000 ? ", receiving" : "");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, status);
}

JNIEXPORT void JNICALL FN(setPreviewDisplay)(JNIEnv *env, jobject self, jobject surface) {
    previewSurfaceSet = surface != NULL;
}

/* No decoder: no video format is known. */
JNIEXPORT jint JNICALL FN(getNumSupportedFormats)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(getWidthOfFormat)(JNIEnv *env, jobject self, jint index) { return 0; }
JNIEXPORT jint JNICALL FN(getHeightOfFormat)(JNIEnv *env, jobject self, jint index) { return 0; }
JNIEXPORT jint JNICALL FN(getPeriodOfFormat)(JNIEnv *env, jobject self, jint index) { return 0; }
JNIEXPORT jint JNICALL FN(getSelectedFormat)(JNIEnv *env, jobject self) { return 0; }

/* Share of the 30 frames a second a video link carries that arrived in the last second. */
JNIEXPORT jint JNICALL FN(getPacketReceptionPercent)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int recent = lastFrameMillis && nowMillis() - lastFrameMillis < 2000 ? framesLastSecond : 0;
    pthread_mutex_unlock(&lock);
    return recent >= 30 ? 100 : recent * 100 / 30;
}

JNIEXPORT jlong JNICALL FN(lastTimeReceivedFrame)(JNIEnv *env, jobject self) { return lastFrameMillis; }

JNIEXPORT jlong JNICALL FN(getUsbSharingStatus)(JNIEnv *env, jobject self) {
    return sharingFd < 0 ? -1 : bytesShared;
}

/* Called as (packet, 0, length, flags): forwards one MAVLink packet onto the shared serial. */
JNIEXPORT jint JNICALL FN(shareBytes)(JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint length, jint flags) {
    if (sharingFd < 0 || length <= 0) return 0;
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n = write(sharingFd, bytes + offset, (size_t) length);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    if (n > 0) bytesShared += n;
    return n > 0 ? (jint) n : 0;
}

JNIEXPORT jint JNICALL FN(getMavlinkBytesFromUsbSerial)(JNIEnv *env, jobject self, jbyteArray buffer, jint capacity) {
    if (serialFd < 0) return 0;
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n = read(serialFd, bytes, (size_t) capacity);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
    return n > 0 ? (jint) n : 0;
}

JNIEXPORT void JNICALL FN(sendMavlinkPacketOverUsbSerial)(JNIEnv *env, jobject self, jbyteArray buffer, jint length) {
    if (serialFd < 0) return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t ignored = write(serialFd, bytes, (size_t) length);
    (void) ignored;
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
}

/* Called as (buffer, fd, endpoint, timeout, isChunk): reads (IN endpoints) or writes the descriptor;
 * the byte count is in the low 32 bits. */
JNIEXPORT jlong JNICALL FN(usbBulkTransfer)(JNIEnv *env, jobject self, jbyteArray buffer, jint fd, jint endpoint, jint timeout, jint isChunk) {
    jsize length = (*env)->GetArrayLength(env, buffer);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n;
    debugStep++;
    if (endpoint & 0x80) {
        struct pollfd p = {fd, POLLIN, 0};
        n = poll(&p, 1, timeout) > 0 ? read(fd, bytes, (size_t) length) : 0;
    } else {
        n = write(fd, bytes, (size_t) length);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
    return n > 0 ? (jlong) (unsigned int) n : 0;
}

JNIEXPORT jint JNICALL FN(getDebugStep)(JNIEnv *env, jobject self) { return debugStep; }

/* Nothing is received for forwarding without the device. */
JNIEXPORT jint JNICALL FN(getAMavlinkPacketToForward)(JNIEnv *env, jobject self, jbyteArray buffer, jint capacity, jint debugStatus, jlong startTime) { return 0; }

/* No audio decoder. */
JNIEXPORT jint JNICALL FN(playFile)(JNIEnv *env, jobject self, jobject assetManager, jstring name) { return -1; }

JNIEXPORT jint JNICALL FN(getIp4addr0)(JNIEnv *env, jobject self) { return (rndisIp >> 24) & 255; }
JNIEXPORT jint JNICALL FN(getIp4addr1)(JNIEnv *env, jobject self) { return (rndisIp >> 16) & 255; }
JNIEXPORT jint JNICALL FN(getIp4addr2)(JNIEnv *env, jobject self) { return (rndisIp >> 8) & 255; }
JNIEXPORT jint JNICALL FN(getIp4addr3)(JNIEnv *env, jobject self) { return rndisIp & 255; }
JNIEXPORT jint JNICALL FN(getIp4port)(JNIEnv *env, jobject self) { return rndisPort; }
