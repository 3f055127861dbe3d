/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The 3D model controller
 * (NativeInterface.AndroidModel3DInterface): configurations and saved satellite configurations
 * are only stored; nothing can be picked without a renderer.
 */
#include <stdlib.h>
#include <string.h>

#include "cryosat_native.h"
#include "it_mivador_android_esacryosatapp_NativeInterface_AndroidModel3DInterface.h"

typedef struct {
	char *_name;
	jboolean _enabled;
} model3d_configuration;

/* A saved (configuration, picked node) pair. */
typedef struct {
	char *_configuration;
	char *_node;
} model3d_saved;

typedef struct {
	cryosat_scene _scene;
	model3d_configuration *_configurations;
	int _configuration_count;
	int _configuration_capacity;
	model3d_saved *_saved;
	int _saved_count;
	int _saved_capacity;
} model3d_state;

static jmethodID _show_info_button;

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidModel3DInterface__1classLoaded
		(JNIEnv *env, jclass cls)
{
	_show_info_button = (*env)->GetMethodID(env, cls, "showModel3DInfoButton", "(ZZ)V");
}

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidModel3DInterface__1new
		(JNIEnv *env, jobject self, jobject cb)
{
	model3d_state *s = calloc(1, sizeof *s);
	cryosat_scene_init(env, &s->_scene, cb);
	return CRYOSAT_HANDLE(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidModel3DInterface__1delete
		(JNIEnv *env, jobject self, jlong ptr)
{
	model3d_state *s = CRYOSAT_STATE(model3d_state, ptr);
	cryosat_scene_free(env, &s->_scene);
	for (int i = 0; i < s->_configuration_count; i++)
		free(s->_configurations[i]._name);
	free(s->_configurations);
	for (int i = 0; i < s->_saved_count; i++) {
		free(s->_saved[i]._configuration);
		free(s->_saved[i]._node);
	}
	free(s->_saved);
	free(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidModel3DInterface__1setSceneView
		(JNIEnv *env, jclass cls, jlong ptr, jlong scene_native_ptr)
{
	model3d_state *s = CRYOSAT_STATE(model3d_state, ptr);
	s->_scene._scene_view = scene_native_ptr;
	// Nothing is picked yet, so the info button starts hidden and disabled.
	(*env)->CallVoidMethod(env, s->_scene._cb, _show_info_button, JNI_FALSE, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidModel3DInterface__1setCurrentSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring scene_controller_name)
{
	cryosat_set_string(env, &CRYOSAT_STATE(model3d_state, ptr)->_scene._scene_controller, scene_controller_name);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidModel3DInterface__1setModel3DSceneControllerConfiguration
		(JNIEnv *env, jclass cls, jlong ptr, jstring configuration_name, jboolean enable)
{
	model3d_state *s = CRYOSAT_STATE(model3d_state, ptr);
	char *name = cryosat_strdup_jstring(env, configuration_name);
	for (int i = 0; i < s->_configuration_count; i++) {
		if (strcmp(s->_configurations[i]._name, name) == 0) {
			s->_configurations[i]._enabled = enable;
			free(name);
			return;
		}
	}
	s->_configurations = cryosat_grow(s->_configurations, &s->_configuration_capacity,
			s->_configuration_count, sizeof *s->_configurations);
	s->_configurations[s->_configuration_count]._name = name;
	s->_configurations[s->_configuration_count]._enabled = enable;
	s->_configuration_count++;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidModel3DInterface__1saveModel3DSceneControllerSatelliteConfiguration
		(JNIEnv *env, jclass cls, jlong ptr, jstring configuration_name, jstring picked_node)
{
	model3d_state *s = CRYOSAT_STATE(model3d_state, ptr);
	char *configuration = cryosat_strdup_jstring(env, configuration_name);
	// Saving a configuration again replaces its node.
	for (int i = 0; i < s->_saved_count; i++) {
		if (strcmp(s->_saved[i]._configuration, configuration) == 0) {
			free(configuration);
			cryosat_set_string(env, &s->_saved[i]._node, picked_node);
			return;
		}
	}
	s->_saved = cryosat_grow(s->_saved, &s->_saved_capacity, s->_saved_count, sizeof *s->_saved);
	s->_saved[s->_saved_count]._configuration = configuration;
	s->_saved[s->_saved_count]._node = cryosat_strdup_jstring(env, picked_node);
	s->_saved_count++;
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidModel3DInterface__1getModel3DSceneControllerPickedNode
		(JNIEnv *env, jclass cls, jlong ptr)
{
	// Without a renderer nothing can be picked.
	return cryosat_new_string(env, "");
}
