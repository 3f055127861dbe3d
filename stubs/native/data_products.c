/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The data products controller
 * (NativeInterface.AndroidDataProductsInterface): the orbits of the listed products and the
 * selected one.
 */
#include <stdlib.h>

#include "cryosat_native.h"
#include "it_mivador_android_esacryosatapp_NativeInterface_AndroidDataProductsInterface.h"

/* A product added by addDataProductsSceneControllerOrbit; times are year, month, day, h, m, s. */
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
	char *_tle_history;
	/* a 48 h list holds hundreds of orbits */
	data_product *_products;
	int _product_count;
	int _product_capacity;
	/* index into _products, -1 before the first next / previous */
	int _selected;
} data_products_state;

static jmethodID _selected_product_changed;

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
	s->_selected = -1;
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
	cryosat_set_string(env, &CRYOSAT_STATE(data_products_state, ptr)->_tle_history, tle_history);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1addDataProductsSceneControllerOrbit
		(JNIEnv *env, jclass cls, jlong ptr, jstring product_name,
		 jint from_year, jint from_month, jint from_day, jint from_hour, jint from_minute, jint from_second,
		 jint to_year, jint to_month, jint to_day, jint to_hour, jint to_minute, jint to_second)
{
	data_products_state *s = CRYOSAT_STATE(data_products_state, ptr);
	s->_products = cryosat_grow(s->_products, &s->_product_capacity, s->_product_count, sizeof *s->_products);
	data_product *p = &s->_products[s->_product_count++];
	p->_name = cryosat_strdup_jstring(env, product_name);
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
	if (s->_product_count > 0)
		s->_selected = (s->_selected + 1) % s->_product_count;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataProductsInterface__1selectDataProductsSceneControllerPreviousDataProducts
		(JNIEnv *env, jclass cls, jlong ptr)
{
	data_products_state *s = CRYOSAT_STATE(data_products_state, ptr);
	// From the first product, or with nothing selected yet, this wraps to the last.
	if (s->_product_count > 0)
		s->_selected = s->_selected <= 0 ? s->_product_count - 1 : s->_selected - 1;
}
