/*
 * Stand-in for the game's native library `misc`, which hides the game's own strings (the game secret
 * and the billing public key). This stand-in holds none: it hands back what the run's settings give it,
 * the environment variables LB2_GAME_SECRET and LB2_BILLING_KEY (null when unset). The stand-in game
 * server reads the same LB2_GAME_SECRET.
 */
#include <jni.h>
#include <stdlib.h>

static jstring fromEnvironment(JNIEnv *env, const char *name) {
	const char *value = getenv(name);
	return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_com_lannetro_lightbike2_Native_getValue(JNIEnv *env, jclass cls) {
	return fromEnvironment(env, "LB2_GAME_SECRET");
}

JNIEXPORT jstring JNICALL Java_com_lannetro_lightbike2_Native_getValue2(JNIEnv *env, jclass cls) {
	return fromEnvironment(env, "LB2_BILLING_KEY");
}
