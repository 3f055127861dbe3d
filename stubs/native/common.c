/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. Library load and the helpers shared by the controllers.
 */
#include <stdlib.h>
#include <string.h>

#include "cryosat_native.h"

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
