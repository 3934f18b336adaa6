/*
 * Native core of TwilioAccessManagerImpl: keeps the access token (a JSON Web Token), reads its
 * "exp" and "grants"."identity" claims, and calls the manager back when the token is updated,
 * expires or can't be read. The signature is not checked: a client has no key.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

typedef struct {
    JavaVM *vm;
    jobject manager; /* global reference to the TwilioAccessManagerImpl */
    jmethodID on_updated, on_expired, on_error;
    pthread_mutex_t lock; /* guards everything below */
    pthread_cond_t changed;
    pthread_t watch;
    int armed, stopping;
    char *token, *identity;
    double exp;
} Manager;

#define SPACES " \t\r\n"

static double now(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec + tv.tv_usec / 1e6;
}

static int base64url_value(char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '-') return 62;
    if (c == '_') return 63;
    return -1;
}

/* Decodes len base64url characters into a new NUL-terminated string; NULL if one is not base64url. */
static char *base64url_decode(const char *in, size_t len) {
    char *out = malloc(len * 3 / 4 + 1);
    size_t n = 0, i;
    unsigned bits = 0;
    int count = 0;
    for (i = 0; i < len; i++) {
        int v = base64url_value(in[i]);
        if (v < 0) {
            free(out);
            return NULL;
        }
        bits = (bits << 6) | v;
        if ((count += 6) >= 8) out[n++] = (char) (bits >> (count -= 8));
    }
    out[n] = '\0';
    return out;
}

/* Returns what follows "key": in json (after spaces), or NULL when the key is not there. */
static const char *find_value(const char *json, const char *key) {
    size_t len = strlen(key);
    const char *p;
    for (p = strchr(json, '"'); p; p = strchr(p + 1, '"')) {
        if (strncmp(p + 1, key, len) != 0 || p[len + 1] != '"') continue;
        p += len + 2 + strspn(p + len + 2, SPACES);
        if (*p == ':') return p + 1 + strspn(p + 1, SPACES);
    }
    return NULL;
}

/* Reads the claims of token; returns NULL when it is readable, else why not (identity "", exp 0). */
static const char *parse_token(const char *token, char **identity, double *exp) {
    const char *first = strchr(token, '.'), *second = first ? strchr(first + 1, '.') : NULL;
    const char *error = NULL, *p, *id = "";
    char *payload = NULL, *end;
    size_t id_len = 0;
    *exp = 0;
    if (!second || strchr(second + 1, '.')) {
        error = "Token is not three parts joined by '.'";
    } else if (!(payload = base64url_decode(first + 1, second - first - 1))
               || payload[strspn(payload, SPACES)] != '{') {
        error = "Token payload is not base64url JSON";
    } else if (!(p = find_value(payload, "exp")) || (*exp = strtod(p, &end), end == p)) {
        error = "Token has no numeric exp";
    } else if ((p = find_value(payload, "grants")) && (p = find_value(p, "identity")) && *p == '"'
               && (end = strchr(p + 1, '"'))) {
        id = p + 1;
        id_len = end - id;
    }
    *identity = strndup(id, id_len);
    free(payload);
    return error;
}

#define JNI(name) Java_com_twilio_common_impl_TwilioAccessManagerImpl_##name
#define MANAGER ((Manager *) (intptr_t) handle)

/* Calls onTokenExpired once each time the armed exp passes, until the manager is disposed. */
static void *watch_expiry(void *arg) {
    Manager *m = arg;
    JNIEnv *env;
    pthread_mutex_lock(&m->lock);
    while (!m->stopping) {
        if (m->armed && now() >= m->exp) {
            m->armed = 0;
            if ((*m->vm)->AttachCurrentThread(m->vm, (void **) &env, NULL) == JNI_OK) {
                (*env)->CallVoidMethod(env, m->manager, m->on_expired);
                (*env)->ExceptionClear(env);
                (*m->vm)->DetachCurrentThread(m->vm);
            }
        } else if (m->armed) {
            struct timespec until = {(time_t) m->exp, (long) ((m->exp - (time_t) m->exp) * 1e9)};
            pthread_cond_timedwait(&m->changed, &m->lock, &until);
        } else {
            pthread_cond_wait(&m->changed, &m->lock);
        }
    }
    pthread_mutex_unlock(&m->lock);
    return NULL;
}

/* Keeps the token, then calls onError, or onTokenUpdated (on update) and onTokenExpired or arms the watch. */
static void set_token(JNIEnv *env, Manager *m, jstring jtoken, int update) {
    const char *token = (*env)->GetStringUTFChars(env, jtoken, NULL);
    pthread_mutex_lock(&m->lock);
    free(m->token);
    free(m->identity);
    m->token = strdup(token);
    const char *error = parse_token(token, &m->identity, &m->exp);
    (*env)->ReleaseStringUTFChars(env, jtoken, token);
    m->armed = 0;
    if (error) {
        (*env)->CallVoidMethod(env, m->manager, m->on_error, (*env)->NewStringUTF(env, error));
    } else {
        if (update) (*env)->CallVoidMethod(env, m->manager, m->on_updated, jtoken);
        if (m->exp <= now()) {
            (*env)->CallVoidMethod(env, m->manager, m->on_expired);
        } else {
            m->armed = 1;
        }
    }
    pthread_cond_signal(&m->changed);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT jlong JNICALL JNI(createAccessManager)(JNIEnv *env, jobject thiz, jstring token) {
    Manager *m = calloc(1, sizeof(Manager));
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->GetJavaVM(env, &m->vm);
    m->manager = (*env)->NewGlobalRef(env, thiz);
    m->on_updated = (*env)->GetMethodID(env, cls, "onTokenUpdated", "(Ljava/lang/String;)V");
    m->on_expired = (*env)->GetMethodID(env, cls, "onTokenExpired", "()V");
    m->on_error = (*env)->GetMethodID(env, cls, "onError", "(Ljava/lang/String;)V");
    pthread_mutex_init(&m->lock, NULL);
    pthread_cond_init(&m->changed, NULL);
    pthread_create(&m->watch, NULL, watch_expiry, m);
    set_token(env, m, token, 0);
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL JNI(updateTokenNative)(JNIEnv *env, jobject thiz, jlong handle, jstring token) {
    set_token(env, MANAGER, token, 1);
}

JNIEXPORT void JNICALL JNI(disposeNative)(JNIEnv *env, jclass cls, jlong handle) {
    Manager *m = MANAGER;
    pthread_mutex_lock(&m->lock);
    m->stopping = 1;
    pthread_cond_signal(&m->changed);
    pthread_mutex_unlock(&m->lock);
    pthread_join(m->watch, NULL);
    (*env)->DeleteGlobalRef(env, m->manager);
    pthread_cond_destroy(&m->changed);
    pthread_mutex_destroy(&m->lock);
    free(m->token);
    free(m->identity);
    free(m);
}

/* Copies *field, which set_token may replace, into a Java string. */
static jstring locked_string(JNIEnv *env, Manager *m, char *const *field) {
    pthread_mutex_lock(&m->lock);
    jstring string = (*env)->NewStringUTF(env, *field);
    pthread_mutex_unlock(&m->lock);
    return string;
}

JNIEXPORT jstring JNICALL JNI(getTokenNative)(JNIEnv *env, jobject thiz, jlong handle) {
    return locked_string(env, MANAGER, &MANAGER->token);
}

JNIEXPORT jstring JNICALL JNI(getIdentityNative)(JNIEnv *env, jobject thiz, jlong handle) {
    return locked_string(env, MANAGER, &MANAGER->identity);
}

JNIEXPORT jdouble JNICALL JNI(getTokenExpTime)(JNIEnv *env, jobject thiz, jlong handle) {
    pthread_mutex_lock(&MANAGER->lock);
    double exp = MANAGER->exp;
    pthread_mutex_unlock(&MANAGER->lock);
    return exp;
}

JNIEXPORT jboolean JNICALL JNI(isExpiredNative)(JNIEnv *env, jobject thiz, jlong handle) {
    return JNI(getTokenExpTime)(env, thiz, handle) <= now();
}

JNIEXPORT jlong JNICALL JNI(getAccessManagerHandle)(JNIEnv *env, jobject thiz, jlong handle) {
    return handle;
}
