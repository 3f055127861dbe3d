/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. Declarations shared by the per-controller files
 * (tracking.c, model3d.c, data_products.c, area_selection.c, data_visualization.c).
 */
#ifndef CRYOSAT_NATIVE_H
#define CRYOSAT_NATIVE_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

/* Stored by JNI_OnLoad. Callbacks use the JNIEnv of the call instead, so this is only kept. */
extern JavaVM *cryosat_vm;

/*
 * What every controller keeps, as the first member of its state: the global ref of its Java
 * object (the NativeObject given to _new, where the callbacks are called), and what
 * _setSceneView / _setCurrentSceneController were given (there is no renderer to hand them to).
 */
typedef struct {
	jobject _cb;
	jlong _scene_view;
	char *_scene_controller;
} cryosat_scene;

/* Fills scene for the Java object cb (a new global ref); cryosat_scene_free releases both. */
void cryosat_scene_init(JNIEnv *env, cryosat_scene *scene, jobject cb);
void cryosat_scene_free(JNIEnv *env, cryosat_scene *scene);

/*
 * A report of the controller to its Java object (method with its arguments; text_arg is the index
 * of the String argument, or -1): made at once on the calling thread when now is set, and again
 * in a frame of the stand-in engine on its GL thread, once the scene has a view
 * (SceneGLSurfaceView.requestFrame). The engine draws a frame when a controller becomes current or
 * gets its scene view, and after each change it reports; there is no frame loop.
 */
void cryosat_report(JNIEnv *env, cryosat_scene *scene, jmethodID method, const jvalue *args, int arg_count,
		int text_arg, int now);

/* The jlong handle kept in NativeObject._ptr and the state it points to. */
#define CRYOSAT_HANDLE(state) ((jlong)(intptr_t)(state))
#define CRYOSAT_STATE(type, ptr) ((type *)(intptr_t)(ptr))

/* malloc'd copy of s; a null s gives "". */
char *cryosat_strdup(const char *s);
/* malloc'd copy of the Java string; a null string gives "". */
char *cryosat_strdup_jstring(JNIEnv *env, jstring s);
/* Frees *field and stores a copy of the Java string in it. */
void cryosat_set_string(JNIEnv *env, char **field, jstring s);
/* New Java string from s; NULL gives "". */
jstring cryosat_new_string(JNIEnv *env, const char *s);

/*
 * Dynamic arrays: returns items grown (realloc, doubling) so that it holds at least count + 1
 * elements of item_size; *capacity is updated. Usage:
 *   s->_items = cryosat_grow(s->_items, &s->_item_capacity, s->_item_count, sizeof *s->_items);
 */
void *cryosat_grow(void *items, int *capacity, int count, size_t item_size);

#endif
