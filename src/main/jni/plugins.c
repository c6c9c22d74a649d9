/*
 * libplugins: the thin C side of com.garbevan.api.jni.Native, a UDP socket that sets the TTL of each
 * packet it sends and reports the TTL of each packet it receives, and a symlink call.
 */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static __thread int lastErrno;
static jfieldID fAddress, fPort, fData, fLength, fTtl;

static int fail(void) {
	lastErrno = errno;
	return -1;
}

JNIEXPORT jboolean JNICALL Java_com_garbevan_api_jni_Native_NativeInitialize(JNIEnv *env, jclass cls) {
	jclass c = (*env)->FindClass(env, "com/garbevan/api/jni/NativePacketStructure");
	if (c == NULL) return JNI_FALSE;
	fAddress = (*env)->GetFieldID(env, c, "address", "[B");
	fPort = (*env)->GetFieldID(env, c, "port", "I");
	fData = (*env)->GetFieldID(env, c, "data", "[B");
	fLength = (*env)->GetFieldID(env, c, "length", "I");
	fTtl = (*env)->GetFieldID(env, c, "ttl", "I");
	return fAddress && fPort && fData && fLength && fTtl;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_OpenDatagramSocket(JNIEnv *env, jclass cls) {
	int on = 1;
	struct sockaddr_in local;
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (fd < 0) {
		fail();
		return 0;
	}
	setsockopt(fd, IPPROTO_IP, IP_RECVTTL, &on, sizeof(on));
	memset(&local, 0, sizeof(local));
	local.sin_family = AF_INET;
	local.sin_addr.s_addr = htonl(INADDR_ANY);
	if (bind(fd, (struct sockaddr *) &local, sizeof(local)) < 0) {
		fail();
		close(fd);
		return 0;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_SendTo(JNIEnv *env, jclass cls, jint ttl,
		jbyteArray address, jint port, jbyteArray data, jint length, jint fd) {
	struct sockaddr_in to;
	jbyte *bytes;
	int sent;
	if ((*env)->GetArrayLength(env, address) != 4) {
		errno = EAFNOSUPPORT;
		return fail();
	}
	memset(&to, 0, sizeof(to));
	to.sin_family = AF_INET;
	to.sin_port = htons((unsigned short) port);
	(*env)->GetByteArrayRegion(env, address, 0, 4, (jbyte *) &to.sin_addr.s_addr);
	if (setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl)) < 0) return fail();
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	sent = sendto(fd, bytes, length, 0, (struct sockaddr *) &to, sizeof(to));
	if (sent < 0) fail();
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return sent;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_RecvFrom(JNIEnv *env, jclass cls, jobject packet,
		jint length, jint fd) {
	char buffer[65536], control[64];
	struct sockaddr_in from;
	struct iovec iov = { buffer, sizeof(buffer) };
	struct msghdr msg;
	struct cmsghdr *cmsg;
	jbyteArray data, address;
	int received, ttl = 0;
	memset(&msg, 0, sizeof(msg));
	msg.msg_name = &from;
	msg.msg_namelen = sizeof(from);
	msg.msg_iov = &iov;
	msg.msg_iovlen = 1;
	msg.msg_control = control;
	msg.msg_controllen = sizeof(control);
	if (length < (jint) sizeof(buffer)) iov.iov_len = length;
	received = recvmsg(fd, &msg, 0);
	if (received < 0) return fail();
	for (cmsg = CMSG_FIRSTHDR(&msg); cmsg != NULL; cmsg = CMSG_NXTHDR(&msg, cmsg)) {
		if (cmsg->cmsg_level == IPPROTO_IP && cmsg->cmsg_type == IP_TTL) memcpy(&ttl, CMSG_DATA(cmsg), sizeof(ttl));
	}
	data = (jbyteArray) (*env)->GetObjectField(env, packet, fData);
	if (received > (*env)->GetArrayLength(env, data)) received = (*env)->GetArrayLength(env, data);
	(*env)->SetByteArrayRegion(env, data, 0, received, (jbyte *) buffer);
	address = (jbyteArray) (*env)->GetObjectField(env, packet, fAddress);
	(*env)->SetByteArrayRegion(env, address, 0, 4, (jbyte *) &from.sin_addr.s_addr);
	(*env)->SetIntField(env, packet, fPort, ntohs(from.sin_port));
	(*env)->SetIntField(env, packet, fLength, received);
	(*env)->SetIntField(env, packet, fTtl, ttl);
	return received;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_Close(JNIEnv *env, jclass cls, jint fd) {
	return close(fd) < 0 ? fail() : 0;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_GetErrno(JNIEnv *env, jclass cls) {
	return lastErrno;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_GetLocalPort(JNIEnv *env, jclass cls, jint fd) {
	struct sockaddr_in local;
	socklen_t size = sizeof(local);
	if (getsockname(fd, (struct sockaddr *) &local, &size) < 0) return fail();
	return ntohs(local.sin_port);
}

JNIEXPORT jstring JNICALL Java_com_garbevan_api_jni_Native_GetErrorString(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, strerror(lastErrno));
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_CreateSymLinkJNI(JNIEnv *env, jclass cls, jstring src, jstring dst) {
	const char *from = (*env)->GetStringUTFChars(env, src, NULL);
	const char *to = (*env)->GetStringUTFChars(env, dst, NULL);
	int result = symlink(from, to) < 0 ? fail() : 0;
	(*env)->ReleaseStringUTFChars(env, src, from);
	(*env)->ReleaseStringUTFChars(env, dst, to);
	return result;
}
