/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The cloud area selection controller
 * (NativeInterface.AndroidCloudAreaSelectionInterface): a geographic area and the products whose
 * ground track crosses it.
 */
#include <stdlib.h>

#include "cryosat_native.h"
#include "it_mivador_android_esacryosatapp_NativeInterface_AndroidCloudAreaSelectionInterface.h"

typedef struct {
	cryosat_scene _scene;
	char *_tle_history;
	/* the area: centre in degrees, radius as given by the zoom bar */
	float _area_latitude;
	float _area_longitude;
	float _radius_percentage;
	jboolean _show_area;
	/* names of the selected products */
	char **_selected;
	int _selected_count;
	int _selected_capacity;
} area_selection_state;

static jmethodID _update_lat_lon_labels;

static void clear_selected(area_selection_state *s)
{
	for (int i = 0; i < s->_selected_count; i++)
		free(s->_selected[i]);
	s->_selected_count = 0;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1classLoaded
		(JNIEnv *env, jclass cls)
{
	_update_lat_lon_labels = (*env)->GetMethodID(env, cls, "updateGeoAreaLatLonLabels", "(FF)V");
}

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1new
		(JNIEnv *env, jobject self, jobject cb)
{
	area_selection_state *s = calloc(1, sizeof *s);
	cryosat_scene_init(env, &s->_scene, cb);
	s->_tle_history = cryosat_strdup("");
	// The area starts over Greenland.
	s->_area_latitude = 75.0f;
	s->_area_longitude = -40.0f;
	return CRYOSAT_HANDLE(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1delete
		(JNIEnv *env, jobject self, jlong ptr)
{
	area_selection_state *s = CRYOSAT_STATE(area_selection_state, ptr);
	cryosat_scene_free(env, &s->_scene);
	free(s->_tle_history);
	clear_selected(s);
	free(s->_selected);
	free(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1setSceneView
		(JNIEnv *env, jclass cls, jlong ptr, jlong scene_native_ptr)
{
	CRYOSAT_STATE(area_selection_state, ptr)->_scene._scene_view = scene_native_ptr;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1setCurrentSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring scene_controller_name)
{
	cryosat_set_string(env, &CRYOSAT_STATE(area_selection_state, ptr)->_scene._scene_controller, scene_controller_name);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1setCloudAreaSelectionSceneControllerTLEHistory
		(JNIEnv *env, jclass cls, jlong ptr, jstring tle_history)
{
	cryosat_set_string(env, &CRYOSAT_STATE(area_selection_state, ptr)->_tle_history, tle_history);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1setCloudAreaSelectionAreaRadiusInPercentage
		(JNIEnv *env, jclass cls, jlong ptr, jfloat percentage)
{
	CRYOSAT_STATE(area_selection_state, ptr)->_radius_percentage = percentage;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1getCloudAreaSelectionGeoAreaLatitude
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(area_selection_state, ptr)->_area_latitude;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1getCloudAreaSelectionGeoAreaLongitude
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(area_selection_state, ptr)->_area_longitude;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1showCloudAreaSelectionGeoAreaModel
		(JNIEnv *env, jclass cls, jlong ptr, jboolean show)
{
	CRYOSAT_STATE(area_selection_state, ptr)->_show_area = show;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1clearCloudAreaSelectionOrbitsModel
		(JNIEnv *env, jclass cls, jlong ptr)
{
	clear_selected(CRYOSAT_STATE(area_selection_state, ptr));
}

JNIEXPORT jboolean JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1addCloudAreaSelectionProduct
		(JNIEnv *env, jclass cls, jlong ptr, jstring product_name, jdouble start_time_in_sec, jdouble end_time_in_sec)
{
	// No ground track yet, so no product crosses the area.
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1getcloudAreaSelectionSelectedProductNamesCount
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(area_selection_state, ptr)->_selected_count;
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1getCloudAreaSelectionSelectedProductName
		(JNIEnv *env, jclass cls, jlong ptr, jint product_name_index)
{
	area_selection_state *s = CRYOSAT_STATE(area_selection_state, ptr);
	if (product_name_index < 0 || product_name_index >= s->_selected_count)
		return cryosat_new_string(env, "");
	return cryosat_new_string(env, s->_selected[product_name_index]);
}
