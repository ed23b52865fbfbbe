/*
 * Stand-in for the vendor's native speech engine (libspeechengine.so), which can't be had.
 * It binds every native method of com.priveno.speech.recognition.SpeechRecognizer and
 * com.priveno.speech.tts.TextToSpeech and does the engine's local work: one session for each of
 * the two, which starts, ends on stop or cancel, can be joined, and counts the bytes sent and
 * received; addSpeech measures the energy of each buffer. Recognition runs in process with
 * Debian's pocketsphinx (US English model): each session is one utterance, each buffer is fed to
 * the decoder and a changed hypothesis is posted to the recognizer's handler as a partial result
 * (message 1); stop posts the n-best hypotheses with their confidences (message 2), cancel none.
 * The synthesis server behind the engine is not rebuilt: no speech is synthesised.
 */
#include <jni.h>
#include <math.h>
#include <pocketsphinx.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define ASR(name) Java_com_priveno_speech_recognition_SpeechRecognizer_##name
#define TTS(name) Java_com_priveno_speech_tts_TextToSpeech_##name
#define MODEL "/usr/share/pocketsphinx/model/en-us"
#define NBEST 5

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

/* The decoder, made at the first session, and the last partial hypothesis posted. dec guards both
 * and the utterance: addSpeech runs on the recorder's thread while stop or cancel may run on
 * another. */
static pthread_mutex_t dec = PTHREAD_MUTEX_INITIALIZER;
static ps_decoder_t *ps;
static char last[1024];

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

/* Ends the session; true when one was running. */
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

/* Posts message what with obj to the recognizer's handler; bytes count as received. */
static void post(JNIEnv *env, jobject self, jint what, jobject obj, int bytes)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jobject handler = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "handler",
            "Lcom/priveno/speech/recognition/SpeechRecognizer$EventHandler;"));
    jclass hcls = (*env)->GetObjectClass(env, handler);
    jobject msg = (*env)->CallObjectMethod(env, handler, (*env)->GetMethodID(env, hcls, "obtainMessage",
            "(ILjava/lang/Object;)Landroid/os/Message;"), what, obj);

    (*env)->CallBooleanMethod(env, handler, (*env)->GetMethodID(env, hcls, "sendMessage",
            "(Landroid/os/Message;)Z"), msg);
    pthread_mutex_lock(&asr.lock);
    asr.recv += bytes;
    pthread_mutex_unlock(&asr.lock);
}

/* Feeds samples to the utterance and posts the hypothesis as a partial result when it changed. */
static void decode(JNIEnv *env, jobject self, jshort *samples, jsize n)
{
    char const *hyp;

    ps_process_raw(ps, samples, n, FALSE, FALSE);
    hyp = ps_get_hyp(ps, NULL);
    if (hyp && *hyp && strcmp(hyp, last)) {
        snprintf(last, sizeof last, "%s", hyp);
        post(env, self, 1, (*env)->NewStringUTF(env, last), (int) strlen(last));
    }
}

/* Posts the ended utterance's distinct n-best hypotheses, best first, as a ConfidenceResult. Each
 * confidence is the hypothesis' share, in percent, of the summed likelihoods from its path
 * score. */
static void post_final(JNIEnv *env, jobject self)
{
    char *hyps[NBEST];
    int32 scores[NBEST];
    double likelihood[NBEST], sum = 0;
    int n = 0, bytes = 0, i, j;
    ps_nbest_t *it;
    jclass cls = (*env)->FindClass(env, "com/priveno/speech/recognition/SpeechRecognizer$ConfidenceResult");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>",
            "(Lcom/priveno/speech/recognition/SpeechRecognizer;)V"), self);
    jobjectArray tokens;
    jintArray confidences;

    for (it = ps_nbest(ps); it && n < NBEST; it = ps_nbest_next(it)) {
        char const *hyp = ps_nbest_hyp(it, &scores[n]);
        if (!hyp || !*hyp)
            continue;
        for (j = 0; j < n && strcmp(hyps[j], hyp); j++)
            ;
        if (j == n)
            hyps[n++] = strdup(hyp);
    }
    if (it)
        ps_nbest_free(it);

    tokens = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    confidences = (*env)->NewIntArray(env, n);
    for (i = 0; i < n; i++)
        sum += likelihood[i] = logmath_exp(ps_get_logmath(ps), scores[i] - scores[0]);
    for (i = 0; i < n; i++) {
        jint confidence = (jint) lround(100 * likelihood[i] / sum);
        (*env)->SetObjectArrayElement(env, tokens, i, (*env)->NewStringUTF(env, hyps[i]));
        (*env)->SetIntArrayRegion(env, confidences, i, 1, &confidence);
        bytes += (int) strlen(hyps[i]);
        free(hyps[i]);
    }
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "tokens", "[Ljava/lang/String;"), tokens);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "confidences", "[I"), confidences);
    post(env, self, 2, result, bytes);
}

/* Starts a session with a new utterance, making the decoder first when there is none. */
static jboolean start_listening(void)
{
    jboolean started = JNI_FALSE;
    pthread_mutex_lock(&dec);
    if (!ps)
        ps = ps_init(cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", MODEL "/en-us", "-lm", MODEL "/en-us.lm.bin",
                "-dict", MODEL "/cmudict-en-us.dict", "-logfn", "/dev/null", NULL));
    if (ps && start(&asr)) {
        ps_start_utt(ps);
        last[0] = 0;
        started = JNI_TRUE;
    }
    pthread_mutex_unlock(&dec);
    return started;
}

/* Ends the utterance and the session; stop first posts the final result, cancel none. */
static jboolean finish(JNIEnv *env, jobject self, int result)
{
    jboolean was;
    pthread_mutex_lock(&dec);
    if (running(&asr)) {
        ps_end_utt(ps);
        if (result)
            post_final(env, self);
    }
    was = end(&asr);
    pthread_mutex_unlock(&dec);
    return was;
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

    pthread_mutex_lock(&dec);
    if (running(&asr)) {
        pthread_mutex_lock(&asr.lock);
        asr.sent += n * (jint) sizeof(jshort);
        pthread_mutex_unlock(&asr.lock);
        decode(env, self, samples, n);
    }
    pthread_mutex_unlock(&dec);
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);

    if (n == 0 || sum == 0)
        return 0;
    db = 10 * log10(sum / n / (32768.0 * 32768.0));
    if (db <= -90)
        return 0;
    return db >= 0 ? 100 : (jint) ((db + 90) * 100 / 90);
}

JNIEXPORT jstring JNICALL ASR(getVersion)(JNIEnv *env, jclass cls) { return version(env); }
JNIEXPORT void JNICALL ASR(joinJNI)(JNIEnv *env, jobject self) { join(&asr); }
JNIEXPORT jboolean JNICALL ASR(stopListeningJNI)(JNIEnv *env, jobject self) { return finish(env, self, 1); }
JNIEXPORT jboolean JNICALL ASR(startListeningJNI)(JNIEnv *env, jobject self, jobject info) { return start_listening(); }
JNIEXPORT jboolean JNICALL ASR(cancelJNI)(JNIEnv *env, jobject self) { return finish(env, self, 0); }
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
