/*
 * The native side of com.meltaria.androidgsi.FileAccess: raw reads and writes on a device node,
 * which the JDK and Android cannot do through their own streams.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <string.h>
#include <unistd.h>

/* The JVM keeps the descriptor number in "fd", Android in "descriptor". */
static jfieldID fd_field(JNIEnv *env, jclass cls) {
    jfieldID id = (*env)->GetFieldID(env, cls, "fd", "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        id = (*env)->GetFieldID(env, cls, "descriptor", "I");
    }
    return id;
}

static int get_fd(JNIEnv *env, jobject fdObject) {
    jfieldID id = fd_field(env, (*env)->GetObjectClass(env, fdObject));
    return id == NULL ? -1 : (*env)->GetIntField(env, fdObject, id);
}

JNIEXPORT jobject JNICALL Java_com_meltaria_androidgsi_FileAccess_prepareFd(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return NULL;
    int fd = open(name, O_RDWR);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
        return NULL;
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject result = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    jfieldID id = fd_field(env, fdClass);
    if (result == NULL || id == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, result, id, fd);
    return result;
}

JNIEXPORT jint JNICALL Java_com_meltaria_androidgsi_FileAccess_closeFd(JNIEnv *env, jclass cls, jobject fdObject) {
    int result = close(get_fd(env, fdObject));
    jfieldID id = fd_field(env, (*env)->GetObjectClass(env, fdObject));
    if (id != NULL) (*env)->SetIntField(env, fdObject, id, -1);
    return result;
}

/* Moves the whole array through the descriptor: returns the count moved, or -1 on an error. */
static jint transfer(JNIEnv *env, jobject fdObject, jbyteArray bytes, int reading) {
    int fd = get_fd(env, fdObject);
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *buffer = (*env)->GetByteArrayElements(env, bytes, NULL);
    jsize done = 0;
    while (done < length) {
        ssize_t n = reading ? read(fd, buffer + done, length - done) : write(fd, buffer + done, length - done);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) {
            done = -1;
            break;
        }
        if (n == 0) break;
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, buffer, reading && done >= 0 ? 0 : JNI_ABORT);
    return done;
}

JNIEXPORT jint JNICALL Java_com_meltaria_androidgsi_FileAccess_sendBytes(JNIEnv *env, jclass cls, jobject fdObject, jbyteArray bytes) {
    return transfer(env, fdObject, bytes, 0);
}

JNIEXPORT jint JNICALL Java_com_meltaria_androidgsi_FileAccess_receiveBytes(JNIEnv *env, jclass cls, jobject fdObject, jbyteArray bytes) {
    return transfer(env, fdObject, bytes, 1);
}
