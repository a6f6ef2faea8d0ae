/*
 * Stand-in for the phone's sound device: the native methods of
 * com.siemens.mp.media.NativePlayer. It plays nothing aloud: a play prints
 * one line on System.out and, from a thread of its own, posts STARTED and,
 * after LOOP_MILLIS a loop, END_OF_MEDIA. Loaded with java -agentpath:, so
 * that the VM finds the native methods here. The storage is the working
 * directory. convertMidiData and convertMidiFile are not here: the device
 * has no internal MIDI format, so NativePlayer never calls them.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define LOOP_MILLIS 100

/* NativePlayerListener's event types */
#define STARTED      0
#define END_OF_MEDIA 2

static const char *const TYPES[] = { "wav", "mid", "si3", "mmf", "seq" };

static JavaVM *vm;
static jclass player_class;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static long current; /* the play under way; each play and stop moves it on */

struct play {
    long id;
    int loops;
};

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *jvm, char *options, void *reserved)
{
    return JNI_OK;
}

/* hands the event to NativePlayer.getPlayerListener(), if there is one */
static void post(JNIEnv *env, int type)
{
    jmethodID get = (*env)->GetStaticMethodID(env, player_class, "getPlayerListener",
                                              "()Lcom/siemens/mp/media/NativePlayerListener;");
    jobject listener = (*env)->CallStaticObjectMethod(env, player_class, get);
    if (listener == NULL)
        return;
    jmethodID event = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "event", "(I)V");
    (*env)->CallVoidMethod(env, listener, event, type);
}

static void say(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
                                            "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static int is_current(long id)
{
    pthread_mutex_lock(&lock);
    int yes = id == current;
    pthread_mutex_unlock(&lock);
    return yes;
}

static void *playing(void *arg)
{
    struct play p = *(struct play *)arg;
    JNIEnv *env;
    struct timespec end;
    int ended = 0;

    free(arg);
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    if (is_current(p.id)) {
        post(env, STARTED);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
    }

    clock_gettime(CLOCK_REALTIME, &end);
    long nanos = end.tv_nsec + (long)p.loops * LOOP_MILLIS * 1000000L;
    end.tv_sec += nanos / 1000000000L;
    end.tv_nsec = nanos % 1000000000L;
    pthread_mutex_lock(&lock);
    while (p.id == current && !ended) {
        if (p.loops == 0) /* until stopped */
            pthread_cond_wait(&changed, &lock);
        else
            ended = pthread_cond_timedwait(&changed, &lock, &end) == ETIMEDOUT && p.id == current;
    }
    pthread_mutex_unlock(&lock);

    if (ended) {
        post(env, END_OF_MEDIA);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* prints the line and plays: a new play ends the one before */
static void play(JNIEnv *env, const char *line, int loops)
{
    struct play *p = malloc(sizeof *p);
    pthread_t thread;

    say(env, line);
    pthread_mutex_lock(&lock);
    p->id = ++current;
    p->loops = loops;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    pthread_create(&thread, NULL, playing, p);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_init(JNIEnv *env, jclass cls)
{
    (*env)->GetJavaVM(env, &vm);
    player_class = (*env)->NewGlobalRef(env, cls);
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_media_NativePlayer_playSoundFile(
    JNIEnv *env, jobject self, jstring filename, jint type, jint loopcount, jint volume)
{
    char line[512];
    struct stat st;
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    int found = stat(name, &st) == 0 && S_ISREG(st.st_mode);

    if (found)
        snprintf(line, sizeof line, "device: playing file %s, type %s, %ld bytes, loops %d, volume %d",
                 name, TYPES[type], (long)st.st_size, loopcount, volume);
    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (!found)
        return JNI_FALSE;
    play(env, line, loopcount);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_media_NativePlayer_playSoundData(
    JNIEnv *env, jobject self, jbyteArray data, jint type, jint loopcount, jint volume)
{
    char line[256];
    jsize length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);

    if (length == 0)
        return JNI_FALSE;
    snprintf(line, sizeof line, "device: playing data, type %s, %ld bytes, loops %d, volume %d",
             TYPES[type], (long)length, loopcount, volume);
    play(env, line, loopcount);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_stopSound(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    current++;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_setVolume(JNIEnv *env, jclass cls, jint level)
{
    char line[32];

    snprintf(line, sizeof line, "device: volume %d", level);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_addSoundEvent(JNIEnv *env, jclass cls, jint type)
{
    post(env, type);
}

/* deletes the sound files in storage */
JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_deleteSoundFiles(JNIEnv *env, jobject self)
{
    static const char *const SOUNDS[] = { ".wav", ".mid", ".mmf", ".seq", ".si3" };
    DIR *dir = opendir(".");
    struct dirent *entry;

    while (dir != NULL && (entry = readdir(dir)) != NULL) {
        const char *dot = strrchr(entry->d_name, '.');
        for (int i = 0; dot != NULL && i < 5; i++)
            if (strcmp(dot, SOUNDS[i]) == 0)
                unlink(entry->d_name);
    }
    if (dir != NULL)
        closedir(dir);
}
