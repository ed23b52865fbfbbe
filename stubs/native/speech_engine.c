/*
 * Stand-in for the vendor's native speech engine (libspeechengine.so), which can't be had.
 * It binds every native method of com.priveno.speech.recognition.SpeechRecognizer and
 * com.priveno.speech.tts.TextToSpeech and does the engine's local work: one session for each of
 * the two, which starts, ends on stop or cancel, can be joined, and counts the bytes sent and
 * received; addSpeech measures the energy of each buffer. The recognition and synthesis servers
 * behind the engine are not rebuilt: nothing is received, no partial or final result is sent back
 * and no speech is synthesised.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define ASR(name) Java_com_priveno_speech_recognition_SpeechRecognizer_##name
#define TTS(name) Java_com_priveno_speech_tts_TextToSpeech_##name

struct session {
    pthread_mutex_t lock;
    pthread_cond_t ended;
    int running;
    int sent;
    int recv;
    unsigned serial;
    char id[48];
};

static struct session asr = {PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER};
static struct session tts = {PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER};

/* Starts a session unless one is running: new id, counts from zero. */
static jboolean start(struct session *s)
{
    jboolean started = JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    if (!s->running) {
        s->running = 1;
        s->sent = s->recv = 0;
        snprintf(s->id, sizeof s->id, "%ld-%d-%u", (long) time(NULL), (int) getpid(), ++s->serial);
        started = JNI_TRUE;
    }
    pthread_mutex_unlock(&s->lock);
    return started;
}

/* Ends the session; true when one was running. With no server there is no result to wait for,
 * so stop ends it as cancel does. */
static jboolean end(struct session *s)
{
    jboolean was;
    pthread_mutex_lock(&s->lock);
    was = s->running ? JNI_TRUE : JNI_FALSE;
    s->running = 0;
    pthread_cond_broadcast(&s->ended);
    pthread_mutex_unlock(&s->lock);
    return was;
}

static jboolean running(struct session *s)
{
    jboolean r;
    pthread_mutex_lock(&s->lock);
    r = s->running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&s->lock);
    return r;
}

/* Blocks until the session has ended. */
static void join(struct session *s)
{
    pthread_mutex_lock(&s->lock);
    while (s->running)
        pthread_cond_wait(&s->ended, &s->lock);
    pthread_mutex_unlock(&s->lock);
}

static jint size(struct session *s, int sent)
{
    jint n;
    pthread_mutex_lock(&s->lock);
    n = sent ? s->sent : s->recv;
    pthread_mutex_unlock(&s->lock);
    return n;
}

/* The id of the current or last session, empty before the first. */
static jstring session_id(JNIEnv *env, struct session *s)
{
    char id[sizeof s->id];
    pthread_mutex_lock(&s->lock);
    memcpy(id, s->id, sizeof id);
    pthread_mutex_unlock(&s->lock);
    return (*env)->NewStringUTF(env, id);
}

static jstring version(JNIEnv *env)
{
    return (*env)->NewStringUTF(env, "1.0-stand-in");
}

/* Energy of 16-bit samples as a level from 0 (silence, -90 dBFS or less) to 100 (full scale,
 * 0 dBFS) on the RMS in decibels. The buffer's bytes count as sent while a session runs. */
JNIEXPORT jint JNICALL ASR(addSpeech)(JNIEnv *env, jobject self, jshortArray data)
{
    jsize n = (*env)->GetArrayLength(env, data);
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    double sum = 0, db;
    jsize i;

    for (i = 0; i < n; i++)
        sum += (double) samples[i] * samples[i];
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);

    pthread_mutex_lock(&asr.lock);
    if (asr.running)
        asr.sent += n * (jint) sizeof(jshort);
    pthread_mutex_unlock(&asr.lock);

    if (n == 0 || sum == 0)
        return 0;
    db = 10 * log10(sum / n / (32768.0 * 32768.0));
    if (db <= -90)
        return 0;
    return db >= 0 ? 100 : (jint) ((db + 90) * 100 / 90);
}

JNIEXPORT jstring JNICALL ASR(getVersion)(JNIEnv *env, jclass cls) { return version(env); }
JNIEXPORT void JNICALL ASR(joinJNI)(JNIEnv *env, jobject self) { join(&asr); }
JNIEXPORT jboolean JNICALL ASR(stopListeningJNI)(JNIEnv *env, jobject self) { return end(&asr); }
JNIEXPORT jboolean JNICALL ASR(startListeningJNI)(JNIEnv *env, jobject self, jobject info) { return start(&asr); }
JNIEXPORT jboolean JNICALL ASR(cancelJNI)(JNIEnv *env, jobject self) { return end(&asr); }
/* The log goes to the server, which is not rebuilt. */
JNIEXPORT void JNICALL ASR(sendSpeechLoggingJNI)(JNIEnv *env, jobject self) { }
JNIEXPORT jboolean JNICALL ASR(isRunningJNI)(JNIEnv *env, jobject self) { return running(&asr); }
JNIEXPORT jint JNICALL ASR(getSentDataSizeSessionJNI)(JNIEnv *env, jobject self) { return size(&asr, 1); }
JNIEXPORT jint JNICALL ASR(getRecvDataSizeSessionJNI)(JNIEnv *env, jobject self) { return size(&asr, 0); }
JNIEXPORT jstring JNICALL ASR(getSessionID)(JNIEnv *env, jclass cls) { return session_id(env, &asr); }

JNIEXPORT jstring JNICALL TTS(getVersion)(JNIEnv *env, jclass cls) { return version(env); }
/* Accepts the request as a session that runs until cancelled; nothing is synthesised. */
JNIEXPORT jboolean JNICALL TTS(makeTTSDataJNI)(JNIEnv *env, jobject self, jobject info) { return start(&tts); }
JNIEXPORT jboolean JNICALL TTS(cancelJNI)(JNIEnv *env, jobject self) { return end(&tts); }
JNIEXPORT jboolean JNICALL TTS(isRunningJNI)(JNIEnv *env, jobject self) { return running(&tts); }
JNIEXPORT void JNICALL TTS(joinJNI)(JNIEnv *env, jobject self) { join(&tts); }
JNIEXPORT jint JNICALL TTS(getSentDataSizeSessionJNI)(JNIEnv *env, jobject self) { return size(&tts, 1); }
JNIEXPORT jint JNICALL TTS(getRecvDataSizeSessionJNI)(JNIEnv *env, jobject self) { return size(&tts, 0); }
JNIEXPORT jstring JNICALL TTS(getSessionID)(JNIEnv *env, jclass cls) { return session_id(env, &tts); }
