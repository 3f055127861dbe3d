/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The tracking controller
 * (NativeInterface.AndroidTrackingInterface): the view scene (satellite seen from a station) and
 * the visibility scene (passes over a target).
 */
/* tm_gmtoff and localtime_r, for the local-time labels */
#define _DEFAULT_SOURCE
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "cryosat_native.h"
#include "orbit.h"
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
	/* the TLE lines parsed; without valid lines the labels show zeros */
	int _tle_valid;
	orbit_tle _tle;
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
	sat->_tle_valid = orbit_parse_tle(sat->_tle_line_1, sat->_tle_line_2, &sat->_tle);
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

/* Index of the station called name, -1 when there is none. */
static int station_index(const char *name)
{
	for (int i = 0; i < STATION_COUNT; i++)
		if (strcmp(_stations[i].name, name) == 0)
			return i;
	return -1;
}

/* Coordinates of station index as seen by the scene sat (Local is where its init put it); 0 when
 * there is no such station. */
static int station_position(const tracking_satellite *sat, int index, double *latitude, double *longitude)
{
	if (index < 0 || index >= STATION_COUNT)
		return 0;
	*latitude = index == 0 ? sat->_local_latitude : _stations[index].latitude;
	*longitude = index == 0 ? sat->_local_longitude : _stations[index].longitude;
	return 1;
}

/* The simulation time as a Julian date: the start given, else now (there is no clock running). */
static double simulation_jd(const tracking_state *s)
{
	if (s->_has_start_time)
		return orbit_jd_from_utc(s->_start_year, s->_start_month, s->_start_day,
				s->_start_hour, s->_start_minute, s->_start_second);
	return orbit_jd_from_unix((double)time(NULL));
}

/* The view labels: the view scene's satellite now, seen from the active station; at once when now
 * is set, and in a frame. */
static void update_view_labels(JNIEnv *env, tracking_state *s, int now)
{
	double latitude = 0, longitude = 0, azimuth = 0, elevation = 0;
	double station_latitude, station_longitude;
	if (s->_view._tle_valid && station_position(&s->_view, s->_station_index, &station_latitude, &station_longitude)) {
		double jd = simulation_jd(s);
		orbit_sub_point(&s->_view._tle, jd, &latitude, &longitude);
		orbit_look_angles(&s->_view._tle, jd, station_latitude, station_longitude, &azimuth, &elevation);
	}
	jvalue args[5] = { { .l = cryosat_new_string(env, _stations[s->_station_index].name) },
			{ .d = latitude }, { .d = longitude }, { .d = azimuth }, { .d = elevation } };
	cryosat_report(env, &s->_scene, _update_view_labels, args, 5, 0, now);
	(*env)->DeleteLocalRef(env, args[0].l);
}

#define PASS_STEP_SECONDS 30
#define PASS_WINDOW_SECONDS (48 * 3600)

/*
 * Passes of the visibility scene's satellite over the current target in the next 48 h: runs of
 * 30 s steps with the satellite above the horizon, AOS and LOS at the first and last step of a
 * run. The shown pass becomes the first one not over yet.
 */
static void compute_passes(tracking_state *s)
{
	s->_pass_count = 0;
	s->_pass_index = 0;
	double latitude, longitude;
	if (!s->_visibility._tle_valid || !station_position(&s->_visibility, s->_target_id, &latitude, &longitude))
		return;
	double start = simulation_jd(s);
	int above_before = 0;
	for (int k = 0; k <= PASS_WINDOW_SECONDS / PASS_STEP_SECONDS; k++) {
		double jd = start + k * PASS_STEP_SECONDS / 86400.0;
		double azimuth, elevation;
		orbit_look_angles(&s->_visibility._tle, jd, latitude, longitude, &azimuth, &elevation);
		int above = elevation > 0.0;
		if (above && !above_before) {
			s->_passes = cryosat_grow(s->_passes, &s->_pass_capacity, s->_pass_count, sizeof *s->_passes);
			s->_passes[s->_pass_count++]._aos_jd = jd;
		}
		if (above)
			s->_passes[s->_pass_count - 1]._los_jd = jd;
		above_before = above;
	}
	while (s->_pass_index < s->_pass_count && s->_passes[s->_pass_index]._los_jd <= start)
		s->_pass_index++;
	if (s->_pass_index == s->_pass_count)
		s->_pass_index = 0;
}

/* jd moved to the machine's local clock at that instant: the app prints the date as given. */
static double local_jd(double jd)
{
	time_t t = (time_t)floor((jd - orbit_jd_from_unix(0)) * 86400.0);
	struct tm tm;
	localtime_r(&t, &tm);
	return jd + tm.tm_gmtoff / 86400.0;
}

/* The visibility labels: the shown pass, or all zeros (the app shows dashes) without one; at once
 * when now is set, and in a frame. */
static void update_visibility_labels(JNIEnv *env, tracking_state *s, int now)
{
	double aos = 0, los = 0;
	int seconds = 0;
	if (s->_pass_count > 0) {
		const tracking_pass *pass = &s->_passes[s->_pass_index];
		seconds = (int)lround((pass->_los_jd - pass->_aos_jd) * 86400.0);
		aos = s->_utc_mode ? pass->_aos_jd : local_jd(pass->_aos_jd);
		los = s->_utc_mode ? pass->_los_jd : local_jd(pass->_los_jd);
	}
	jvalue args[4] = { { .d = aos }, { .d = los }, { .i = seconds / 60 }, { .i = seconds % 60 } };
	cryosat_report(env, &s->_scene, _update_visibility_labels, args, 4, -1, now);
}

/* A frame of the current scene: its labels, the visibility scene's or else the view's. */
static void draw_frame(JNIEnv *env, tracking_state *s)
{
	if (strcmp(s->_scene._scene_controller, "TrackingVisibility") == 0)
		update_visibility_labels(env, s, 0);
	else
		update_view_labels(env, s, 0);
}

/* A new target (id and name already set): its passes, then the labels. */
static void retarget(JNIEnv *env, tracking_state *s)
{
	compute_passes(s);
	update_visibility_labels(env, s, 1);
}

/* Target by id, as the FromId and From setters give it; the name follows the id. */
static void set_target_id(JNIEnv *env, tracking_state *s, int target_id)
{
	s->_target_id = target_id;
	free(s->_target_name);
	s->_target_name = cryosat_strdup(target_id >= 0 && target_id < STATION_COUNT ? _stations[target_id].name : "");
	retarget(env, s);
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
	// Target id 0 until a setter says otherwise; the name follows the id.
	s->_target_name = cryosat_strdup(_stations[0].name);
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
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	s->_scene._scene_view = scene_native_ptr;
	draw_frame(env, s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setCurrentSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring scene_controller_name)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	cryosat_set_string(env, &s->_scene._scene_controller, scene_controller_name);
	draw_frame(env, s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1initTrackingSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring sat_name, jstring tle_line_1, jstring tle_line_2,
		 jboolean celest_track, jdouble local_latitude, jdouble local_longitude)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	satellite_set(env, &s->_view, sat_name, tle_line_1, tle_line_2, celest_track,
			local_latitude, local_longitude);
	update_view_labels(env, s, 1);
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
	// The shown pass depends on the start; the labels wait for the next visibility call.
	compute_passes(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingSceneControllerNextStationActive
		(JNIEnv *env, jclass cls, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	s->_station_index = (s->_station_index + 1) % STATION_COUNT;
	update_view_labels(env, s, 1);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingSceneControllerPreviousStationActive
		(JNIEnv *env, jclass cls, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	s->_station_index = (s->_station_index + STATION_COUNT - 1) % STATION_COUNT;
	update_view_labels(env, s, 1);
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
	update_view_labels(env, s, 1);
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
	retarget(env, s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerNextVisibilityPass
		(JNIEnv *env, jclass cls, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	if (s->_pass_count > 0)
		s->_pass_index = (s->_pass_index + 1) % s->_pass_count;
	update_visibility_labels(env, s, 1);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerPreviousVisibilityPass
		(JNIEnv *env, jclass cls, jlong ptr)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	if (s->_pass_count > 0)
		s->_pass_index = (s->_pass_index + s->_pass_count - 1) % s->_pass_count;
	update_visibility_labels(env, s, 1);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerVisibilityFrom
		(JNIEnv *env, jclass cls, jlong ptr, jint target_id)
{
	set_target_id(env, CRYOSAT_STATE(tracking_state, ptr), target_id);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerVisibilityFromTarget
		(JNIEnv *env, jclass cls, jlong ptr, jstring target_name)
{
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	cryosat_set_string(env, &s->_target_name, target_name);
	// An unknown name leaves no target, so no passes.
	s->_target_id = station_index(s->_target_name);
	retarget(env, s);
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingVisibilitySceneControllerVisibilityFromId
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(tracking_state, ptr)->_target_id;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1setTrackingVisibilitySceneControllerVisibilityFromId
		(JNIEnv *env, jclass cls, jlong ptr, jint target_id)
{
	set_target_id(env, CRYOSAT_STATE(tracking_state, ptr), target_id);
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
	tracking_state *s = CRYOSAT_STATE(tracking_state, ptr);
	s->_utc_mode = mode;
	update_visibility_labels(env, s, 1);
}

JNIEXPORT jboolean JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidTrackingInterface__1getTrackingVisibilitySceneControllerUTCMode
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return CRYOSAT_STATE(tracking_state, ptr)->_utc_mode;
}
