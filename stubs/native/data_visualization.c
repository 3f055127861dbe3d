/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The data visualization controller
 * (NativeInterface.AndroidDataVisualizationInterface): the values of one downloaded product, their
 * colours, and what the 3D model and cursor were last asked to show.
 */
#include <stdlib.h>

#include "cryosat_native.h"
#include "it_mivador_android_esacryosatapp_NativeInterface_AndroidDataVisualizationInterface.h"

#define LUT_SIZE 8

/* RGBA in 0..1: entry 0 (no value, fill) a plain light grey, then a blue-to-red ramp. */
static const float _lut[LUT_SIZE][4] = {
	{ 0.85f, 0.85f, 0.85f, 1.0f },
	{ 0.0f, 0.0f, 1.0f, 1.0f },
	{ 0.0f, 0.5f, 1.0f, 1.0f },
	{ 0.0f, 1.0f, 1.0f, 1.0f },
	{ 0.5f, 1.0f, 0.5f, 1.0f },
	{ 1.0f, 1.0f, 0.0f, 1.0f },
	{ 1.0f, 0.5f, 0.0f, 1.0f },
	{ 1.0f, 0.0f, 0.0f, 1.0f },
};

typedef struct {
	cryosat_scene _scene;
	/* copy of the bytes given to parseDataVisualizationProductData */
	unsigned char *_data;
	int _data_length;
	jboolean _has_user_data;
	/* makeDataVisualization3dProductVariableModel */
	int _model_variable_index;
	jboolean _model_has_user_data;
	/* updateDataVisualization3dProductVariableValues */
	int _values_index_type;
	float _values_min, _values_max, _values_z_scale;
	/* updateDataVisualizationProductVariable3dCursor */
	int _cursor_index_value;
	float _cursor_min, _cursor_max, _cursor_z_scale;
} data_visualization_state;

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1classLoaded
		(JNIEnv *env, jclass cls)
{
	// No callbacks into Java.
}

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1new
		(JNIEnv *env, jobject self, jobject cb)
{
	data_visualization_state *s = calloc(1, sizeof *s);
	cryosat_scene_init(env, &s->_scene, cb);
	return CRYOSAT_HANDLE(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1delete
		(JNIEnv *env, jobject self, jlong ptr)
{
	data_visualization_state *s = CRYOSAT_STATE(data_visualization_state, ptr);
	cryosat_scene_free(env, &s->_scene);
	free(s->_data);
	free(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1setSceneView
		(JNIEnv *env, jclass cls, jlong ptr, jlong scene_native_ptr)
{
	CRYOSAT_STATE(data_visualization_state, ptr)->_scene._scene_view = scene_native_ptr;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1setCurrentSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring scene_controller_name)
{
	cryosat_set_string(env, &CRYOSAT_STATE(data_visualization_state, ptr)->_scene._scene_controller, scene_controller_name);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1parseDataVisualizationProductData
		(JNIEnv *env, jclass cls, jlong ptr, jbyteArray data, jint data_length, jboolean has_user_data)
{
	data_visualization_state *s = CRYOSAT_STATE(data_visualization_state, ptr);
	// data_length comes from the caller; never read past the array.
	jsize n = (*env)->GetArrayLength(env, data);
	if (data_length < n)
		n = data_length < 0 ? 0 : data_length;
	free(s->_data);
	s->_data = malloc(n > 0 ? n : 1);
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)s->_data);
	s->_data_length = n;
	s->_has_user_data = has_user_data;
}

/* Product: values (position, time) and variable types. Nothing is parsed yet. */

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueCount
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return 0;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueLatitude
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0.0f;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueLongitude
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0.0f;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueHours
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueMinutes
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueSeconds
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueTimeInSeconds
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableTypeCount
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return 0;
}

JNIEXPORT jchar JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableTypeDescriptor
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableName
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	return cryosat_new_string(env, "");
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableUnitName
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	return cryosat_new_string(env, "");
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableDescription
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	return cryosat_new_string(env, "");
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableSizeinBytes
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	return 0;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableScaleUnitAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	return 0.0f;
}

JNIEXPORT jboolean JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationIsVariableEnabled
		(JNIEnv *env, jclass cls, jlong ptr, jint variable_index)
{
	return JNI_FALSE;
}

/* Values of a variable. */

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValue
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValueAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValueParseShortAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return 0;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValueAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return 0.0f;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValueParseAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return 0.0f;
}

/* Thresholds and fill value of a variable (the index_value argument is a variable index). */

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMaxThresholdAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMinThresholdAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMaxThresholdParseShortAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMinThresholdParseShortAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMaxThresholdParseAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0.0f;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMinThresholdParseAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0.0f;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableFillValueAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableFillValueParseShortAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableFillValueParseAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	return 0.0f;
}

/* Colours. */

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueLUTIndex
		(JNIEnv *env, jclass cls, jlong ptr, jint index_variable_type, jint value_index)
{
	return 0;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationLUTIndexToColorChannel
		(JNIEnv *env, jclass cls, jlong ptr, jint lut_index, jshort color_channel)
{
	if (lut_index < 0 || lut_index >= LUT_SIZE || color_channel < 0 || color_channel > 3)
		return 0.0f;
	return _lut[lut_index][color_channel];
}

/* 3D model and cursor: no renderer, so the arguments are only stored. */

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1makeDataVisualization3dProductVariableModel
		(JNIEnv *env, jclass cls, jlong ptr, jint variable_index, jboolean has_user_data)
{
	data_visualization_state *s = CRYOSAT_STATE(data_visualization_state, ptr);
	s->_model_variable_index = variable_index;
	s->_model_has_user_data = has_user_data;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1updateDataVisualization3dProductVariableValues
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jfloat min_value, jfloat max_value, jfloat z_scale)
{
	data_visualization_state *s = CRYOSAT_STATE(data_visualization_state, ptr);
	s->_values_index_type = index_type;
	s->_values_min = min_value;
	s->_values_max = max_value;
	s->_values_z_scale = z_scale;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1updateDataVisualizationProductVariable3dCursor
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value, jfloat min_value, jfloat max_value, jfloat z_scale)
{
	data_visualization_state *s = CRYOSAT_STATE(data_visualization_state, ptr);
	s->_cursor_index_value = index_value;
	s->_cursor_min = min_value;
	s->_cursor_max = max_value;
	s->_cursor_z_scale = z_scale;
}
