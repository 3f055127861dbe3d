/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The data products controller
 * (NativeInterface.AndroidDataProductsInterface): the TLE history, the orbits of the listed
 * products and the selected one.
 */
#include <stdlib.h>
#include <string.h>

#include "cryosat_native.h"
#include "it_mivador_android_esacryosatapp_NativeInterface_AndroidDataProductsInterface.h"

/* One set of the TLE history: name line, line 1, line 2, and the epoch of line 1 as a Julian date. */
typedef struct {
	char *_name;
	char *_line_1;
	char *_line_2;
	double _epoch_jd;
} data_products_tle;

/* A product added by addDataProductsSceneControllerOrbit; times are year, month (1-12), day, h, m, s. */
typedef struct {
	char *_name;
	int _start[6];
	int _end[6];
} data_product;

typedef struct {
	cryosat_scene _scene;
	/* initDataProductsSceneController */
	char *_sat_name;
	char *_tle_line_1;
	char *_tle_line_2;
	jboolean _celest_track;
	/* setDataProductsSceneControllerTLEHistory: the text and its sets (nothing draws them) */
	char *_tle_history;
	data_products_tle *_tles;
	int _tle_count;
	int _tle_capacity;
	/* a 48 h list holds hundreds of orbits */
	data_product *_products;
	int _product_count;
	int _product_capacity;
	/* index into _products; the first product added is selected, as the activity shows it first */
	int _selected;
} data_products_state;

static jmethodID _selected_product_changed;

static void free_tles(data_products_state *s)
{
	for (int i = 0; i < s->_tle_count; i++) {
		free(s->_tles[i]._name);
		free(s->_tles[i]._line_1);
		free(s->_tles[i]._line_2);
	}
	s->_tle_count = 0;
}

/* malloc'd copy of the line [start, end) without a trailing \r. */
static char *copy_line(const char *start, const char *end)
{
	if (end > start && end[-1] == '\r')
		end--;
	size_t n = end - start;
	char *line = malloc(n + 1);
	memcpy(line, start, n);
	line[n] = '\0';
	return line;
}

/* Epoch of a TLE line 1 (columns 19-32, YYDDD.DDDDDDDD) as a Julian date; 0 when it is missing. */
static double tle_epoch_jd(const char *line_1)
{
	if (strlen(line_1) < 32)
		return 0.0;
	char field[15];
	memcpy(field, line_1 + 18, 14);
	field[14] = '\0';
	double epoch = strtod(field, NULL);
	int yy = (int)(epoch / 1000.0);
	double day_of_year = epoch - yy * 1000.0;
	// Two-digit years: 57-99 are 1900s, as in the TLE format.
	int year = yy < 57 ? 2000 + yy : 1900 + yy;
	// Julian date of 0h of "0 January" (31 December before), since day 1.0 is 0h of 1 January.
	int y = year - 1;
	double jd_jan_0 = 1721424.5 + 365.0 * y + y / 4 - y / 100 + y / 400;
	return jd_jan_0 + day_of_year;
}

/* Keeps every name line followed by a line 1 and a line 2 (the three-line form). */
static void parse_tle_history(data_products_state *s, const char *text)
{
	free_tles(s);
	char *lines[3] = { NULL, NULL, NULL };
	const char *p = text;
	while (*p != '\0') {
		const char *end = strchr(p, '\n');
		if (end == NULL)
			end = p + strlen(p);
		free(lines[0]);
		lines[0] = lines[1];
		lines[1] = lines[2];
		lines[2] = copy_line(p, end);
		p = *end == '\0' ? end : end + 1;
		if (lines[0] != NULL && strncmp(lines[1], "1 ", 2) == 0 && strncmp(lines[2], "2 ", 2) == 0) {
			s->_tles = cryosat_grow(s->_tles, &s->_tle_capacity, s->_tle_count, sizeof *s->_tles);
			data_products_tle *tle = &s->_tles[s->_tle_count++];
			tle->_name = lines[0];
			tle->_line_1 = lines[1];
			tle->_line_2 = lines[2];
			tle->_epoch_jd = tle_epoch_jd(tle->_line_1);
			lines[0] = lines[1] = lines[2] = NULL;
		}
	}
	for (int i = 0; i < 3; i++)
		free(lines[i]);
}

/* Tells the activity which product is selected, on the calling thread. */
static void notify_selected(JNIEnv *env, data_products_state *s)
{
	data_product *p = &s->_products[s->_selected];
	jstring name = cryosat_new_string(env, p->_name);
	(*env)->CallVoidMethod(env, s->_scene._cb, _selected_product_changed, name,
			p->_start[0], p->_start[1], p->_start[2], p->_start[3], p->_start[4], p->_start[5],
			p->_end[0], p->_end[1], p->_end[2], p->_end[3], p->_end[4], p->_end[5]);
	(*env)->DeleteLocalRef(env, name);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1classLoaded
		(JNIEnv *env, jclass cls)
{
	_selected_product_changed = (*env)->GetMethodID(env, cls, "selectedDataProductChanged", "(Ljava/lang/String;IIIIIIIIIIII)V");
}

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1new
		(JNIEnv *env, jobject self, jobject cb)
{
	data_products_state *s = calloc(1, sizeof *s);
	cryosat_scene_init(env, &s->_scene, cb);
	s->_tle_history = cryosat_strdup("");
	return CRYOSAT_HANDLE(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1delete
		(JNIEnv *env, jobject self, jlong ptr)
{
	data_products_state *s = CRYOSAT_STATE(data_products_state, ptr);
	cryosat_scene_free(env, &s->_scene);
	free(s->_sat_name);
	free(s->_tle_line_1);
	free(s->_tle_line_2);
	free(s->_tle_history);
	free_tles(s);
	free(s->_tles);
	for (int i = 0; i < s->_product_count; i++)
		free(s->_products[i]._name);
	free(s->_products);
	free(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1setSceneView
		(JNIEnv *env, jclass cls, jlong ptr, jlong scene_native_ptr)
{
	CRYOSAT_STATE(data_products_state, ptr)->_scene._scene_view = scene_native_ptr;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1setCurrentSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring scene_controller_name)
{
	cryosat_set_string(env, &CRYOSAT_STATE(data_products_state, ptr)->_scene._scene_controller, scene_controller_name);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1initDataProductsSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring sat_name, jstring tle_line_1, jstring tle_line_2, jboolean celest_track)
{
	data_products_state *s = CRYOSAT_STATE(data_products_state, ptr);
	cryosat_set_string(env, &s->_sat_name, sat_name);
	cryosat_set_string(env, &s->_tle_line_1, tle_line_1);
	cryosat_set_string(env, &s->_tle_line_2, tle_line_2);
	s->_celest_track = celest_track;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1setDataProductsSceneControllerTLEHistory
		(JNIEnv *env, jclass cls, jlong ptr, jstring tle_history)
{
	data_products_state *s = CRYOSAT_STATE(data_products_state, ptr);
	cryosat_set_string(env, &s->_tle_history, tle_history);
	parse_tle_history(s, s->_tle_history);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1addDataProductsSceneControllerOrbit
		(JNIEnv *env, jclass cls, jlong ptr, jstring product_name,
		 jint from_year, jint from_month, jint from_day, jint from_hour, jint from_minute, jint from_second,
		 jint to_year, jint to_month, jint to_day, jint to_hour, jint to_minute, jint to_second)
{
	data_products_state *s = CRYOSAT_STATE(data_products_state, ptr);
	char *name = cryosat_strdup_jstring(env, product_name);
	// The activity adds every orbit again on each onResume: a known name replaces its entry, so
	// the list keeps one orbit per product and its order.
	data_product *p = NULL;
	for (int i = 0; i < s->_product_count && p == NULL; i++)
		if (strcmp(s->_products[i]._name, name) == 0)
			p = &s->_products[i];
	if (p != NULL)
		free(name);
	else {
		s->_products = cryosat_grow(s->_products, &s->_product_capacity, s->_product_count, sizeof *s->_products);
		p = &s->_products[s->_product_count++];
		p->_name = name;
	}
	// Rebuilt from its first product, the list shows that one again: the selection starts there too.
	if (p == &s->_products[0])
		s->_selected = 0;
	p->_start[0] = from_year;
	p->_start[1] = from_month;
	p->_start[2] = from_day;
	p->_start[3] = from_hour;
	p->_start[4] = from_minute;
	p->_start[5] = from_second;
	p->_end[0] = to_year;
	p->_end[1] = to_month;
	p->_end[2] = to_day;
	p->_end[3] = to_hour;
	p->_end[4] = to_minute;
	p->_end[5] = to_second;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1selectDataProductsSceneControllerNextDataProducts
		(JNIEnv *env, jclass cls, jlong ptr)
{
	data_products_state *s = CRYOSAT_STATE(data_products_state, ptr);
	if (s->_product_count == 0)
		return;
	s->_selected = (s->_selected + 1) % s->_product_count;
	notify_selected(env, s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1selectDataProductsSceneControllerPreviousDataProducts
		(JNIEnv *env, jclass cls, jlong ptr)
{
	data_products_state *s = CRYOSAT_STATE(data_products_state, ptr);
	if (s->_product_count == 0)
		return;
	// From the first product this wraps to the last.
	s->_selected = s->_selected == 0 ? s->_product_count - 1 : s->_selected - 1;
	notify_selected(env, s);
}
