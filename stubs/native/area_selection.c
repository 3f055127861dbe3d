/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The cloud area selection controller
 * (NativeInterface.AndroidCloudAreaSelectionInterface): a geographic area and the products whose
 * ground track crosses it.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "cryosat_native.h"
#include "orbit.h"
#include "it_mivador_android_esacryosatapp_NativeInterface_AndroidCloudAreaSelectionInterface.h"

typedef struct {
	cryosat_scene _scene;
	char *_tle_history;
	/* the history's TLE sets, each with its epoch */
	orbit_tle *_tles;
	int _tle_count;
	int _tle_capacity;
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

/* The zoom bar's percentage times this is the area radius. */
#define KM_PER_PERCENT 20.0
/* Ground track sampling of a product. */
#define TRACK_STEP_SECONDS 60.0

/*
 * Reads the TLE sets of the history: a name line, then line 1 and line 2 (blank lines and "\r"
 * skipped). A "1" line followed by a "2" line is a set; the name is not needed.
 */
static void parse_history(area_selection_state *s)
{
	s->_tle_count = 0;
	// Split a copy into lines in place; the raw history stays as the app gave it.
	char *copy = cryosat_strdup(s->_tle_history);
	size_t length = strlen(copy);
	for (char *c = copy; *c != '\0'; c++)
		if (*c == '\r' || *c == '\n')
			*c = '\0';
	const char *previous = "";
	for (char *line = copy; line < copy + length; line += strlen(line) + 1) {
		if (line[0] == '\0')
			continue;
		if (previous[0] == '1' && line[0] == '2') {
			s->_tles = cryosat_grow(s->_tles, &s->_tle_capacity, s->_tle_count, sizeof *s->_tles);
			if (orbit_parse_tle(previous, line, &s->_tles[s->_tle_count]))
				s->_tle_count++;
			previous = "";
		} else {
			previous = line;
		}
	}
	free(copy);
}

/* The history TLE for a product starting at jd: the latest epoch before it, else the earliest
 * (the one nearest after it); NULL without a history. */
static const orbit_tle *history_tle(const area_selection_state *s, double jd)
{
	const orbit_tle *before = NULL, *earliest = NULL;
	for (int i = 0; i < s->_tle_count; i++) {
		const orbit_tle *tle = &s->_tles[i];
		if (tle->epoch_jd <= jd && (before == NULL || tle->epoch_jd > before->epoch_jd))
			before = tle;
		if (earliest == NULL || tle->epoch_jd < earliest->epoch_jd)
			earliest = tle;
	}
	return before != NULL ? before : earliest;
}

/* The centre labels, at once when now is set, and in a frame. */
static void update_lat_lon_labels(JNIEnv *env, area_selection_state *s, int now)
{
	jvalue args[2] = { { .f = s->_area_latitude }, { .f = s->_area_longitude } };
	cryosat_report(env, &s->_scene, _update_lat_lon_labels, args, 2, -1, now);
}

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
	// The app's zoom bar starts at 50% but only sends a value once it is moved.
	s->_radius_percentage = 50.0f;
	return CRYOSAT_HANDLE(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1delete
		(JNIEnv *env, jobject self, jlong ptr)
{
	area_selection_state *s = CRYOSAT_STATE(area_selection_state, ptr);
	cryosat_scene_free(env, &s->_scene);
	free(s->_tle_history);
	free(s->_tles);
	clear_selected(s);
	free(s->_selected);
	free(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1setSceneView
		(JNIEnv *env, jclass cls, jlong ptr, jlong scene_native_ptr)
{
	area_selection_state *s = CRYOSAT_STATE(area_selection_state, ptr);
	s->_scene._scene_view = scene_native_ptr;
	update_lat_lon_labels(env, s, 0);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1setCurrentSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring scene_controller_name)
{
	area_selection_state *s = CRYOSAT_STATE(area_selection_state, ptr);
	cryosat_set_string(env, &s->_scene._scene_controller, scene_controller_name);
	update_lat_lon_labels(env, s, 0);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1setCloudAreaSelectionSceneControllerTLEHistory
		(JNIEnv *env, jclass cls, jlong ptr, jstring tle_history)
{
	area_selection_state *s = CRYOSAT_STATE(area_selection_state, ptr);
	cryosat_set_string(env, &s->_tle_history, tle_history);
	parse_history(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidCloudAreaSelectionInterface__1setCloudAreaSelectionAreaRadiusInPercentage
		(JNIEnv *env, jclass cls, jlong ptr, jfloat percentage)
{
	area_selection_state *s = CRYOSAT_STATE(area_selection_state, ptr);
	s->_radius_percentage = percentage;
	// The area only grows or shrinks around its centre, so the labels show the centre again.
	update_lat_lon_labels(env, s, 1);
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
	// Called on the app's GL thread: no callbacks into Java from here.
	area_selection_state *s = CRYOSAT_STATE(area_selection_state, ptr);
	const orbit_tle *tle = history_tle(s, orbit_jd_from_unix(start_time_in_sec));
	if (tle == NULL)
		return JNI_FALSE;
	double radius_km = s->_radius_percentage * KM_PER_PERCENT;
	int crosses = 0;
	// Every step from start, the last one clamped to end, so that the end point is checked too.
	int steps = (int)ceil((end_time_in_sec - start_time_in_sec) / TRACK_STEP_SECONDS);
	for (int k = 0; k <= steps && !crosses; k++) {
		double latitude, longitude;
		double t = fmin(start_time_in_sec + k * TRACK_STEP_SECONDS, end_time_in_sec);
		orbit_sub_point(tle, orbit_jd_from_unix(t), &latitude, &longitude);
		crosses = orbit_distance_km(latitude, longitude, s->_area_latitude, s->_area_longitude) <= radius_km;
	}
	if (!crosses)
		return JNI_FALSE;
	char *name = cryosat_strdup_jstring(env, product_name);
	for (int i = 0; i < s->_selected_count; i++) {
		if (strcmp(s->_selected[i], name) == 0) {
			free(name);
			return JNI_TRUE;
		}
	}
	s->_selected = cryosat_grow(s->_selected, &s->_selected_capacity, s->_selected_count, sizeof *s->_selected);
	s->_selected[s->_selected_count++] = name;
	return JNI_TRUE;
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
