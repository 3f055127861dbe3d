/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. Library load and the helpers shared by the controllers.
 */
#include <stdlib.h>
#include <string.h>

#include "cryosat_native.h"
#include "it_mivador_android_sam_SceneGLSurfaceView.h"

JavaVM *cryosat_vm = NULL;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	cryosat_vm = vm;
	return JNI_VERSION_1_6;
}

void cryosat_scene_init(JNIEnv *env, cryosat_scene *scene, jobject cb)
{
	scene->_cb = (*env)->NewGlobalRef(env, cb);
	scene->_scene_view = 0;
	scene->_scene_controller = cryosat_strdup("");
}

void cryosat_scene_free(JNIEnv *env, cryosat_scene *scene)
{
	(*env)->DeleteGlobalRef(env, scene->_cb);
	free(scene->_scene_controller);
}

/* One frame of the engine: the report it repeats, with global refs, for the GL thread. */
typedef struct {
	jobject _cb;
	jmethodID _method;
	jvalue _args[5];
	int _text_arg;
} cryosat_frame;

static jclass _scene_gl_view_class;
static jmethodID _request_frame;

void cryosat_report(JNIEnv *env, cryosat_scene *scene, jmethodID method, const jvalue *args, int arg_count,
		int text_arg, int now)
{
	if (now)
		(*env)->CallVoidMethodA(env, scene->_cb, method, args);
	// Without a scene view the engine has nothing to draw in.
	if (scene->_scene_view == 0)
		return;
	cryosat_frame *frame = malloc(sizeof *frame);
	frame->_cb = (*env)->NewGlobalRef(env, scene->_cb);
	frame->_method = method;
	memcpy(frame->_args, args, arg_count * sizeof *args);
	frame->_text_arg = text_arg;
	if (text_arg >= 0)
		frame->_args[text_arg].l = (*env)->NewGlobalRef(env, args[text_arg].l);
	if (_request_frame == NULL) {
		jclass cls = (*env)->FindClass(env, "it/mivador/android/sam/SceneGLSurfaceView");
		_scene_gl_view_class = (*env)->NewGlobalRef(env, cls);
		_request_frame = (*env)->GetStaticMethodID(env, cls, "requestFrame", "(J)V");
	}
	(*env)->CallStaticVoidMethod(env, _scene_gl_view_class, _request_frame, CRYOSAT_HANDLE(frame));
}

/* The frame, on the GL thread: the report again, then the frame is done with. */
JNIEXPORT void JNICALL Java_it_mivador_android_sam_SceneGLSurfaceView__1drawFrame
		(JNIEnv *env, jclass cls, jlong ptr)
{
	cryosat_frame *frame = CRYOSAT_STATE(cryosat_frame, ptr);
	(*env)->CallVoidMethodA(env, frame->_cb, frame->_method, frame->_args);
	if (frame->_text_arg >= 0)
		(*env)->DeleteGlobalRef(env, frame->_args[frame->_text_arg].l);
	(*env)->DeleteGlobalRef(env, frame->_cb);
	free(frame);
}

char *cryosat_strdup(const char *s)
{
	if (s == NULL)
		s = "";
	size_t n = strlen(s) + 1;
	char *copy = malloc(n);
	memcpy(copy, s, n);
	return copy;
}

char *cryosat_strdup_jstring(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return cryosat_strdup("");
	const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = cryosat_strdup(utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

void cryosat_set_string(JNIEnv *env, char **field, jstring s)
{
	free(*field);
	*field = cryosat_strdup_jstring(env, s);
}

jstring cryosat_new_string(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s == NULL ? "" : s);
}

void *cryosat_grow(void *items, int *capacity, int count, size_t item_size)
{
	if (count < *capacity)
		return items;
	*capacity = *capacity == 0 ? 16 : *capacity * 2;
	return realloc(items, (size_t)*capacity * item_size);
}
