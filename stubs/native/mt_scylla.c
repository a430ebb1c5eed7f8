/*
 * STAND-IN for the native speech engine libmt_scylla, behind com.iflytek.mt_scylla.mt_scylla.
 * It is not the engine: it lets the library run on a machine without it. Only the functions the
 * library's reachable paths call are here. In this stand-in, audio carries text: 16-bit
 * little-endian mono PCM in which every sample of value 1..255 that follows a sample of 0 is one
 * byte of UTF-8 text. Recognition reads that text out of the audio; synthesis writes each UTF-8
 * byte of the text as a sample of that value followed by a 0 sample.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SESSIONS 8
#define ERR_NOT_INIT 10111
#define ERR_INVALID_HANDLE 10108
#define AUDIO_MORE 1
#define AUDIO_LAST 2
#define RECOG_DONE 5

typedef struct {
	unsigned id;        /* 0: free */
	int tts;            /* svc=tts; otherwise recognition (svc=iat) */
	char *data;         /* recognition: text read so far; synthesis: PCM not yet handed out */
	size_t len, cap;
	size_t done;        /* recognition: text length last reported; synthesis: PCM bytes handed out */
	int prev_zero;      /* recognition: the last sample was 0 */
} session_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized = 0;
static unsigned serial = 0;
static session_t sessions[MAX_SESSIONS];

static void set_int(JNIEnv *env, jintArray arr, jint value)
{
	if (arr != NULL && (*env)->GetArrayLength(env, arr) > 0)
		(*env)->SetIntArrayRegion(env, arr, 0, 1, &value);
}

/* The UTF-8 bytes of a Java string (String.getBytes("UTF-8")), NUL-terminated; NULL for null. */
static char *utf8(JNIEnv *env, jstring s, jsize *n)
{
	*n = 0;
	if (s == NULL)
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
	if (bytes == NULL)
		return NULL;
	*n = (*env)->GetArrayLength(env, bytes);
	char *buf = malloc(*n + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, *n, (jbyte *) buf);
	buf[*n] = 0;
	return buf;
}

/* A Java string decoded from UTF-8 bytes (new String(bytes, "UTF-8")). */
static jstring jstr(JNIEnv *env, const char *s, size_t n)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize) n);
	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) n, (const jbyte *) s);
	return (jstring) (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static void append(session_t *s, const char *bytes, size_t n)
{
	if (s->len + n > s->cap) {
		s->cap = (s->len + n) * 2 + 64;
		s->data = realloc(s->data, s->cap);
	}
	memcpy(s->data + s->len, bytes, n);
	s->len += n;
}

/* The length of the longest prefix that does not end inside a UTF-8 sequence. */
static size_t complete_utf8(const char *s, size_t n)
{
	size_t i = n, back = 0;
	while (i > 0 && back < 4 && ((unsigned char) s[i - 1] & 0xC0) == 0x80) {
		i--;
		back++;
	}
	if (i == 0)
		return n;
	unsigned char lead = (unsigned char) s[i - 1];
	size_t need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
	return back + 1 >= need ? n : i - 1;
}

/* {"result":"<text>","pgs":<pgs>}, the text JSON-escaped. */
static jstring json_result(JNIEnv *env, const char *text, size_t n, int pgs)
{
	char *out = malloc(n * 6 + 40), *p = out;
	p += sprintf(p, "{\"result\":\"");
	for (size_t i = 0; i < n; i++) {
		unsigned char c = (unsigned char) text[i];
		if (c == '"' || c == '\\') {
			*p++ = '\\';
			*p++ = (char) c;
		} else if (c < 0x20) {
			p += sprintf(p, "\\u%04x", c);
		} else {
			*p++ = (char) c;
		}
	}
	p += sprintf(p, "\",\"pgs\":%d}", pgs);
	jstring result = jstr(env, out, (size_t) (p - out));
	free(out);
	return result;
}

/* The open session that sid names, or NULL. Called with the lock held. */
static session_t *find(JNIEnv *env, jstring sid)
{
	jsize n;
	char *id = utf8(env, sid, &n);
	const char *at = id == NULL ? NULL : strrchr(id, '_');
	unsigned num = at == NULL ? 0 : (unsigned) strtoul(at + 1, NULL, 10);
	free(id);
	for (int i = 0; num != 0 && i < MAX_SESSIONS; i++) {
		if (sessions[i].id == num)
			return &sessions[i];
	}
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTInitialize(JNIEnv *env, jobject self,
		jstring config, jstring confPath, jint bufLen)
{
	pthread_mutex_lock(&lock);
	initialized = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTUninitialize(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	initialized = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTSessionBeginEx(JNIEnv *env, jobject self,
		jstring params, jintArray error, jbyteArray result)
{
	jsize n;
	char *p = utf8(env, params, &n);
	const char *svc = p == NULL ? NULL : strstr(p, "svc=");
	int tts = svc != NULL && strncmp(svc + 4, "tts", 3) == 0;
	free(p);

	pthread_mutex_lock(&lock);
	session_t *s = NULL;
	int code = initialized ? ERR_INVALID_HANDLE : ERR_NOT_INIT;
	for (int i = 0; initialized && s == NULL && i < MAX_SESSIONS; i++) {
		if (sessions[i].id == 0)
			s = &sessions[i];
	}
	char sid[32] = "";
	if (s != NULL) {
		memset(s, 0, sizeof(*s));
		s->id = ++serial;
		s->tts = tts;
		s->prev_zero = 1;
		snprintf(sid, sizeof(sid), "%s_%u", tts ? "tts" : "iat", s->id);
		code = 0;
	}
	pthread_mutex_unlock(&lock);
	set_int(env, error, code);
	return (*env)->NewStringUTF(env, sid);
}

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTSessionEndEx(JNIEnv *env, jobject self,
		jstring sid)
{
	pthread_mutex_lock(&lock);
	session_t *s = find(env, sid);
	if (s != NULL) {
		free(s->data);
		memset(s, 0, sizeof(*s));
	}
	pthread_mutex_unlock(&lock);
	return s != NULL ? 0 : ERR_INVALID_HANDLE;
}

JNIEXPORT jstring JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTAudioWriteEx(JNIEnv *env, jobject self,
		jstring sid, jbyteArray audio, jint audioLen, jint audioStatus, jintArray switchStatus,
		jintArray recogStatus, jintArray code, jbyteArray result)
{
	jstring text = NULL;
	pthread_mutex_lock(&lock);
	session_t *s = find(env, sid);
	if (s != NULL && !s->tts) {
		jsize n = audio == NULL ? 0 : (*env)->GetArrayLength(env, audio);
		if (audioLen < n)
			n = audioLen < 0 ? 0 : audioLen;
		jbyte *pcm = n > 0 ? (*env)->GetByteArrayElements(env, audio, NULL) : NULL;
		for (jsize i = 0; i + 1 < n; i += 2) {
			int v = (short) (((unsigned char) pcm[i]) | (((unsigned char) pcm[i + 1]) << 8));
			if (v >= 1 && v <= 255 && s->prev_zero) {
				char c = (char) v;
				append(s, &c, 1);
			}
			s->prev_zero = v == 0;
		}
		if (pcm != NULL)
			(*env)->ReleaseByteArrayElements(env, audio, pcm, JNI_ABORT);
		size_t whole = complete_utf8(s->data, s->len);
		if (whole > s->done) {
			s->done = whole;
			text = json_result(env, s->data, whole, 0);
		}
	}
	pthread_mutex_unlock(&lock);
	set_int(env, switchStatus, 0);
	set_int(env, recogStatus, 0);
	set_int(env, code, s != NULL && !s->tts ? 0 : ERR_INVALID_HANDLE);
	return text != NULL ? text : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTGetResultEx(JNIEnv *env, jobject self,
		jstring sid, jintArray state, jint runMode, jintArray error, jbyteArray result)
{
	jstring text = NULL;
	pthread_mutex_lock(&lock);
	session_t *s = find(env, sid);
	if (s != NULL && !s->tts)
		text = json_result(env, s->data, complete_utf8(s->data, s->len), 1);
	pthread_mutex_unlock(&lock);
	set_int(env, state, RECOG_DONE);
	set_int(env, error, text != NULL ? 0 : ERR_INVALID_HANDLE);
	return text != NULL ? text : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTTextPutEx(JNIEnv *env, jobject self,
		jstring sid, jstring text, jint textLen, jbyteArray result)
{
	jsize n;
	char *bytes = utf8(env, text, &n);
	if (textLen >= 0 && textLen < n)
		n = textLen;
	pthread_mutex_lock(&lock);
	session_t *s = find(env, sid);
	for (jsize i = 0; s != NULL && s->tts && i < n; i++) {
		char sample[4] = { bytes[i], 0, 0, 0 };
		append(s, sample, sizeof(sample));
	}
	int ret = s != NULL && s->tts ? 0 : ERR_INVALID_HANDLE;
	pthread_mutex_unlock(&lock);
	free(bytes);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTAudioGetEx(JNIEnv *env, jobject self,
		jstring sid, jbyteArray buffer, jintArray bufferLen, jintArray flag, jintArray code, jbyteArray result)
{
	size_t n = 0;
	pthread_mutex_lock(&lock);
	session_t *s = find(env, sid);
	int ret = s != NULL && s->tts ? 0 : ERR_INVALID_HANDLE;
	if (ret == 0) {
		n = s->len - s->done;
		size_t cap = buffer == NULL ? 0 : (size_t) (*env)->GetArrayLength(env, buffer);
		if (n > cap)
			n = cap;
		if (n > 0)
			(*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, (const jbyte *) (s->data + s->done));
		s->done += n;
		if (s->done == s->len)
			s->len = s->done = 0;
	}
	set_int(env, flag, ret == 0 && s->len == 0 ? AUDIO_LAST : AUDIO_MORE);
	pthread_mutex_unlock(&lock);
	set_int(env, bufferLen, (jint) n);
	set_int(env, code, ret);
	return ret;
}
