/*
 * Stand-in for the native USB library "borgpc" that com.renlalio.core.comm.AdcUsbWinWrapper loads.
 * It reaches no USB hardware: the devices it lists are the stand-in PLCs "reachable over USB",
 * given by the Java system property borgpc.devices as comma-separated host:port UDP endpoints
 * (device i, counted from 1, is the i-th entry). An open device is one UDP socket connected to its
 * endpoint, kept until its last handle is closed, so that the device sees every transfer come from
 * the same address, as a real device sees one host. Each transfer is sent on it as one datagram
 * and the device's answer is the one datagram that comes back.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_DEVICES 128

static struct sockaddr_storage devices[MAX_DEVICES];
static socklen_t device_lengths[MAX_DEVICES];
static int device_count;
/* The socket of each open device, the number of its open handles, and a lock per device */
static int sockets[MAX_DEVICES];
static int opened[MAX_DEVICES];
static pthread_mutex_t io_locks[MAX_DEVICES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialised;

/* Closes the socket of device i, counted from 0; the caller holds lock. */
static void release(int i)
{
    int fd = sockets[i];
    sockets[i] = -1;
    opened[i] = 0;
    pthread_mutex_lock(&io_locks[i]);
    close(fd);
    pthread_mutex_unlock(&io_locks[i]);
}

/* Resolves "host:port" into devices[index]; returns 0 on success. */
static int resolve(char *entry, int index)
{
    char *colon = strrchr(entry, ':');
    struct addrinfo hints, *found;
    if (colon == NULL) return -1;
    *colon = '\0';
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(entry, colon + 1, &hints, &found) != 0) return -1;
    memcpy(&devices[index], found->ai_addr, found->ai_addrlen);
    device_lengths[index] = found->ai_addrlen;
    freeaddrinfo(found);
    return 0;
}

/* Reads borgpc.devices through System.getProperty; returns a malloc'ed copy or NULL. */
static char *read_property(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "borgpc.devices"));
    const char *chars;
    char *copy;
    if (value == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT jint JNICALL Java_com_renlalio_core_comm_AdcUsbWinWrapper_usbIf_1init(JNIEnv *env, jclass cls, jintArray list)
{
    char *property = read_property(env), *entry, *rest;
    jint count = 0, capacity = list == NULL ? 0 : (*env)->GetArrayLength(env, list);
    struct sockaddr_storage before;
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; !initialised && i < MAX_DEVICES; i++) pthread_mutex_init(&io_locks[i], NULL);
    initialised = 1;
    device_count = 0;
    for (entry = property ? strtok_r(property, ",", &rest) : NULL; entry != NULL && device_count < MAX_DEVICES;
         entry = strtok_r(NULL, ",", &rest)) {
        before = devices[device_count];
        if (resolve(entry, device_count) != 0) continue;
        /* a device now at another endpoint is another device: its old socket goes */
        if (opened[device_count] > 0 && memcmp(&before, &devices[device_count], sizeof before) != 0) release(device_count);
        device_count++;
    }
    for (i = device_count; i < MAX_DEVICES; i++) {
        if (opened[i] > 0) release(i);
    }
    for (; count < device_count && count < capacity; count++) {
        jint index = count + 1;
        (*env)->SetIntArrayRegion(env, list, count, 1, &index);
    }
    pthread_mutex_unlock(&lock);
    free(property);
    return count;
}

JNIEXPORT jint JNICALL Java_com_renlalio_core_comm_AdcUsbWinWrapper_usbIf_1open(JNIEnv *env, jclass cls, jint index)
{
    jint result = -1;
    pthread_mutex_lock(&lock);
    if (index >= 1 && index <= device_count) {
        if (opened[index - 1] == 0) {
            /* connect: only datagrams from the device itself are taken as its answers */
            int fd = socket(devices[index - 1].ss_family, SOCK_DGRAM, 0);
            if (fd >= 0 && connect(fd, (struct sockaddr *) &devices[index - 1], device_lengths[index - 1]) != 0) {
                close(fd);
                fd = -1;
            }
            sockets[index - 1] = fd;
        }
        if (sockets[index - 1] >= 0) {
            opened[index - 1]++;
            result = index;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_renlalio_core_comm_AdcUsbWinWrapper_usbIf_1close(JNIEnv *env, jclass cls, jint handle)
{
    pthread_mutex_lock(&lock);
    if (handle >= 1 && handle <= device_count && opened[handle - 1] > 0 && --opened[handle - 1] == 0) release(handle - 1);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renlalio_core_comm_AdcUsbWinWrapper_usbIf_1io(JNIEnv *env, jclass cls, jint handle,
        jint opcode, jint addr, jbyteArray bitbuf, jint reqsize, jint timeout)
{
    struct pollfd wait;
    jint length = (*env)->GetArrayLength(env, bitbuf), received = 0;
    jbyte *buffer;
    int fd;
    if (addr < 0 || addr > length) return 0;
    if (reqsize > length) reqsize = length;
    pthread_mutex_lock(&lock);
    if (handle < 1 || handle > device_count || opened[handle - 1] == 0) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    /* one transfer at a time on a device; release waits for it before closing the socket */
    pthread_mutex_lock(&io_locks[handle - 1]);
    fd = sockets[handle - 1];
    pthread_mutex_unlock(&lock);
    buffer = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, bitbuf, 0, addr, buffer);
    /* an answer that came after an earlier transfer timed out is not this one's */
    while (recv(fd, buffer, length, MSG_DONTWAIT) >= 0) {
    }
    if (send(fd, buffer, addr, 0) == addr) {
        wait.fd = fd;
        wait.events = POLLIN;
        if (poll(&wait, 1, timeout < 0 ? 0 : timeout) == 1) {
            ssize_t n = recv(fd, buffer, reqsize > 0 ? reqsize : 0, 0);
            if (n > 0) {
                (*env)->SetByteArrayRegion(env, bitbuf, 0, (jsize) n, buffer);
                received = (jint) n;
            }
        }
    }
    pthread_mutex_unlock(&io_locks[handle - 1]);
    free(buffer);
    return received;
}
