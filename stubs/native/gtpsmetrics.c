/*
 * Stand-in for the game's native library gtpsmetrics (its ENet and TLS observer). Each call reads
 * whitespace-separated integers from the file that an environment variable names:
 * GTPS_ENET_SNAPSHOT for snapshot() (584 values) and GTPS_TLS_SNAPSHOT for tlsSnapshot() (6
 * values). No variable, no file, or another count returns null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jlongArray values(JNIEnv *env, const char *variable, int count) {
    const char *path = getenv(variable);
    FILE *file = path ? fopen(path, "r") : NULL;
    if (file == NULL) return NULL;
    jlong read[585];
    long long value;
    int total = 0;
    while (total < 585 && fscanf(file, "%lld", &value) == 1) read[total++] = value;
    fclose(file);
    if (total != count) return NULL;
    jlongArray result = (*env)->NewLongArray(env, count);
    if (result != NULL) (*env)->SetLongArrayRegion(env, result, 0, count, read);
    return result;
}

JNIEXPORT jlongArray JNICALL Java_com_mirivia_growtopia_gtps_NativeEnetMetrics_snapshot(JNIEnv *env, jclass type) {
    return values(env, "GTPS_ENET_SNAPSHOT", 584);
}

JNIEXPORT jlongArray JNICALL Java_com_mirivia_growtopia_gtps_NativeEnetMetrics_tlsSnapshot(JNIEnv *env, jclass type) {
    return values(env, "GTPS_TLS_SNAPSHOT", 6);
}
