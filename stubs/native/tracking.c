/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The tracking controller
 * (NativeInterface.AndroidTrackingInterface): the view scene (satellite seen from a station) and
 * the visibility scene (passes over a target).
 */
#include <stdlib.h>

#include "cryosat_native.h"
#include "it_mivador_android_esacryosatapp_NativeInterface_AndroidTrackingInterface.h"

/* Stations and visibility targets are the same list; Local takes the coordinates given to init. */
typedef struct {
	const char *name;
	double latitude;
	double longitude;
} tracking_station;

static const tracking_station _stations[] = {
	{ "Local", 0.0, 0.0 },
	{ "Kiruna", 67.857, 20.964 },
	{ "Svalbard", 78.23, 15.41 },
};
#define STATION_COUNT ((int)(sizeof _stations / sizeof _stations[0]))

/* What one init... call was given: the view and the visibility scene each get their own. */
typedef struct {
	char *_sat_name;
	char *_tle_line_1;
	char *_tle_line_2;
	jboolean _celest_track;
	double _local_latitude;
	double _local_longitude;
} tracking_satellite;

/* A visibility pass, as Julian dates (UTC). */
typedef struct {
	double _aos_jd;
	double _los_jd;
} tracking_pass;

typedef struct {
	cryosat_scene _scene;
	tracking_satellite _view;
	tracking_satellite _visibility;
	/* setTrackingSceneControllerStartSimulationTime; without it the simulation starts now */
	jboolean _has_start_time;
	int _start_year, _start_month, _start_day, _start_hour, _start_minute, _start_second;
	/* index into _stations of the station the view is seen from */
	int _station_index;
	char *_center_name;
	int _center_id;
	jboolean _mask_from_satellite;
	/* visibility target: the id (FromId / From setters) and the name (FromTarget setter) */
	int _target_id;
	char *_target_name;
	jboolean _utc_mode;
	/* passes over the current target, and the index of the one shown */
	tracking_pass *_passes;
	int _pass_count;
	int _pass_capacity;
	int _pass_index;
} tracking_state;

static jmethodID _update_view_labels;
static jmethodID _update_visibility_labels;

static void satellite_set(JNIEnv *env, tracking_satellite *sat, jstring sat_name,
		jstring tle_line_1, jstring tle_line_2, jboolean celest_track,
		double local_latitude, double local_longitude)
{
	cryosat_set_string(env, &sat->_sat_name, sat_name);
	cryosat_set_string(env, &sat->_tle_line_1, tle_line_1);
	cryosat_set_string(env, &sat->_tle_line_2, tle_line_2);
	sat->_celest_track = celest_track;
	sat->_local_latitude = local_latitude;
	sat->_local_longitude = local_longitude;
}

static void satellite_free(tracking_satellite *sat)
{
	free(sat->_sat_name);
	free(sat->_tle_line_1);
	free(sat->_tle_line_2);
}

static jstring station_name(JNIEnv *env, jlong index)
{
	if (index < 0 || index >= STATION_COUNT)
		return cryosat_new_string(env, "");
	return cryosat_new_string(env, _stations[index].name);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1classLoaded
		(JNIEnv *env, jclass cls)
{
	_update_view_labels = (*env)->GetMethodID(env, cls, "updateViewTrackingLabels", "(Ljava/lang/String;DDDD)V");
	_update_visibility_labels = (*env)->GetMethodID(env, cls, "updateVisibilityTrackingLabels", "(DDII)V");
}

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1new
		(JNIEnv *env, jobject self, jobject cb)
{
	tracking_state *s = calloc(1, sizeof *s);
	cryosat_scene_init(env, &s->_scene, cb);
	s->_center_name = cryosat_strdup("");
	s->_target_name = cryosat_strdup("");
	return CRYOSAT_HANDLE(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1delete
		(JNIEnv *env, jobject self, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	cryosat_scene_free(env, &s->_scene);
	satellite_free(&s->_view);
	satellite_free(&s->_visibility);
	free(s->_center_name);
	free(s->_target_name);
	free(s->_passes);
	free(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setSceneView
		(JNIEnv *env, jclass cls, jlong ptr, jlong scene_native_ptr)
{
	CRYOSAT_STATE(tracking_state, ptr)->_scene._scene_view = scene_native_ptr;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setCurrentSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring scene_controller_name)
{
	cryosat_set_string(env, &CRYOSAT_STATE(tracking_state, ptr)->_scene._scene_controller, scene_controller_name);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1initTrackingSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring sat_name, jstring tle_line_1, jstring tle_line_2,
		 jboolean celest_track, jdouble local_latitude, jdouble local_longitude)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	satellite_set(env, &s->_view, sat_name, tle_line_1, tle_line_2, celest_track,
			local_latitude, local_longitude);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingSceneControllerStartSimulationTime
		(JNIEnv *env, jclass cls, jlong ptr, jint year, jint month, jint day, jint hour, jint minute, jint second)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	s->_has_start_time = JNI_TRUE;
	s->_start_year = year;
	s->_start_month = month;
	s->_start_day = day;
	s->_start_hour = hour;
	s->_start_minute = minute;
	s->_start_second = second;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingSceneControllerNextStationActive
		(JNIEnv *env, jclass cls, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	s->_station_index = (s->_station_index + 1) % STATION_COUNT;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingSceneControllerPreviousStationActive
		(JNIEnv *env, jclass cls, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	s->_station_index = (s->_station_index + STATION_COUNT - 1) % STATION_COUNT;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingSceneControllerNavigationCenterId
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(tracking_state, ptr)->_center_id;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingSceneControllerNavigationCenter
		(JNIEnv *env, jclass cls, jlong ptr, jstring object_name, jint object_id)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	cryosat_set_string(env, &s->_center_name, object_name);
	s->_center_id = object_id;
}

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingSceneControllerNumberOfStations
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return STATION_COUNT;
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingSceneControllerStationName
		(JNIEnv *env, jclass cls, jlong ptr, jlong index)
{
	return station_name(env, index);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingSceneControllerMaskVisibilityFrom
		(JNIEnv *env, jclass cls, jlong ptr, jboolean from_satellite)
{
	CRYOSAT_STATE(tracking_state, ptr)->_mask_from_satellite = from_satellite;
}

JNIEXPORT jboolean JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingSceneControllerMaskVisibilityFrom
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(tracking_state, ptr)->_mask_from_satellite;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1initTrackingVisibilitySceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring sat_name, jstring tle_line_1, jstring tle_line_2,
		 jboolean celest_track, jdouble local_latitude, jdouble local_longitude)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	satellite_set(env, &s->_visibility, sat_name, tle_line_1, tle_line_2, celest_track,
			local_latitude, local_longitude);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerNextVisibilityPass
		(JNIEnv *env, jclass cls, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	if (s->_pass_count > 0)
		s->_pass_index = (s->_pass_index + 1) % s->_pass_count;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerPreviousVisibilityPass
		(JNIEnv *env, jclass cls, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	if (s->_pass_count > 0)
		s->_pass_index = (s->_pass_index + s->_pass_count - 1) % s->_pass_count;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerVisibilityFrom
		(JNIEnv *env, jclass cls, jlong ptr, jint target_id)
{
	CRYOSAT_STATE(tracking_state, ptr)->_target_id = target_id;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerVisibilityFromTarget
		(JNIEnv *env, jclass cls, jlong ptr, jstring target_name)
{
	cryosat_set_string(env, &CRYOSAT_STATE(tracking_state, ptr)->_target_name, target_name);
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingVisibilitySceneControllerVisibilityFromId
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(tracking_state, ptr)->_target_id;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerVisibilityFromId
		(JNIEnv *env, jclass cls, jlong ptr, jint target_id)
{
	CRYOSAT_STATE(tracking_state, ptr)->_target_id = target_id;
}

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingVisibilitySceneControllerNumberOfTargets
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return STATION_COUNT;
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingVisibilitySceneControllerTargetName
		(JNIEnv *env, jclass cls, jlong ptr, jlong index)
{
	return station_name(env, index);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerUTCMode
		(JNIEnv *env, jclass cls, jlong ptr, jboolean mode)
{
	CRYOSAT_STATE(tracking_state, ptr)->_utc_mode = mode;
}

JNIEXPORT jboolean JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingVisibilitySceneControllerUTCMode
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(tracking_state, ptr)->_utc_mode;
}
