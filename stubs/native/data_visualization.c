/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The data visualization controller
 * (NativeInterface.AndroidDataVisualizationInterface): the values of one downloaded product, their
 * colours, and what the 3D model and cursor were last asked to show. The product is the text
 * format of the stand-in's served products (VAR and REC lines).
 */
#include <stdlib.h>
#include <string.h>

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

/* A VAR line: the strings point into the state's _text. */
typedef struct {
	const char *_name;
	const char *_unit;
	const char *_description;
	jchar _type;
	int _size;
	float _scale;
	jlong _fill;
	jlong _min;
	jlong _max;
	/* any value differs from _fill */
	jboolean _enabled;
} product_variable;

/* A REC line without its values. */
typedef struct {
	int _seconds_of_day;
	float _latitude;
	float _longitude;
} product_record;

typedef struct {
	cryosat_scene _scene;
	/* the product text given to parseDataVisualizationProductData, cut into lines and fields */
	char *_text;
	jboolean _has_user_data;
	product_variable *_variables;
	int _variable_count;
	int _variable_capacity;
	product_record *_records;
	int _record_count;
	/* the counts, record after record: value i of variable v is _values[i * _variable_count + v] */
	jlong *_values;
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

static void free_product(data_visualization_state *s)
{
	free(s->_text);
	free(s->_variables);
	free(s->_records);
	free(s->_values);
	s->_text = NULL;
	s->_variables = NULL;
	s->_records = NULL;
	s->_values = NULL;
	s->_variable_count = s->_variable_capacity = s->_record_count = 0;
}

/*
 * Cuts line at the first max_fields - 1 semicolons into fields (so the last field keeps any
 * further ones) and returns how many there are.
 */
static int split_fields(char *line, char **fields, int max_fields)
{
	int n = 0;
	fields[n++] = line;
	for (char *p = line; *p != '\0' && n < max_fields; p++)
		if (*p == ';') {
			*p = '\0';
			fields[n++] = p + 1;
		}
	return n;
}

static int parse_long(const char *field, jlong *value)
{
	char *end;
	*value = strtoll(field, &end, 10);
	return end != field && *end == '\0';
}

static int parse_float(const char *field, float *value)
{
	char *end;
	*value = strtof(field, &end);
	return end != field && *end == '\0';
}

/* VAR;name;unit;type;size;scale;fill;min;max;description */
static void parse_variable(data_visualization_state *s, char *line)
{
	char *f[10];
	product_variable v;
	jlong size;
	if (split_fields(line, f, 10) != 10 || strlen(f[3]) != 1 || strchr("csl", f[3][0]) == NULL
			|| !parse_long(f[4], &size) || !parse_float(f[5], &v._scale)
			|| !parse_long(f[6], &v._fill) || !parse_long(f[7], &v._min) || !parse_long(f[8], &v._max))
		return;
	v._name = f[1];
	v._unit = f[2];
	v._type = f[3][0];
	v._size = (int)size;
	v._description = f[9];
	v._enabled = JNI_FALSE;
	s->_variables = cryosat_grow(s->_variables, &s->_variable_capacity, s->_variable_count, sizeof *s->_variables);
	s->_variables[s->_variable_count++] = v;
}

/* REC;seconds_of_day;latitude;longitude;v1;...;vn, with n the number of VAR lines. */
static void parse_record(data_visualization_state *s, char *line, char **fields)
{
	int n = s->_variable_count;
	product_record r;
	jlong seconds;
	jlong *values = &s->_values[(size_t)s->_record_count * n];
	// One field more than expected catches a line with too many values.
	if (split_fields(line, fields, n + 5) != n + 4 || !parse_long(fields[1], &seconds)
			|| !parse_float(fields[2], &r._latitude) || !parse_float(fields[3], &r._longitude))
		return;
	for (int v = 0; v < n; v++)
		if (!parse_long(fields[4 + v], &values[v]))
			return;
	r._seconds_of_day = (int)seconds;
	s->_records[s->_record_count++] = r;
	for (int v = 0; v < n; v++)
		if (values[v] != s->_variables[v]._fill)
			s->_variables[v]._enabled = JNI_TRUE;
}

/*
 * Reads the product text (kept in s->_text, which the variable strings point into). VAR lines
 * are read first wherever they are, so that REC lines know how many values they carry.
 */
static void parse_product(data_visualization_state *s)
{
	// Cut the text into lines, dropping the \r of \r\n.
	char **lines = NULL;
	int line_count = 0, line_capacity = 0, rec_lines = 0;
	for (char *p = s->_text; *p != '\0'; ) {
		char *end = strchr(p, '\n');
		char *next = end == NULL ? p + strlen(p) : end + 1;
		if (end == NULL)
			end = next;
		*end = '\0';
		if (end > p && end[-1] == '\r')
			end[-1] = '\0';
		lines = cryosat_grow(lines, &line_capacity, line_count, sizeof *lines);
		lines[line_count++] = p;
		p = next;
	}
	for (int i = 0; i < line_count; i++) {
		if (strncmp(lines[i], "VAR;", 4) == 0)
			parse_variable(s, lines[i]);
		else if (strncmp(lines[i], "REC;", 4) == 0)
			rec_lines++;
	}
	// Room for every REC line; malformed ones are skipped and leave the end unused.
	s->_records = malloc((rec_lines > 0 ? rec_lines : 1) * sizeof *s->_records);
	s->_values = malloc(((size_t)rec_lines * s->_variable_count + 1) * sizeof *s->_values);
	char **fields = malloc((s->_variable_count + 5) * sizeof *fields);
	for (int i = 0; i < line_count; i++)
		if (strncmp(lines[i], "REC;", 4) == 0)
			parse_record(s, lines[i], fields);
	free(fields);
	free(lines);
}

static product_variable *variable_at(data_visualization_state *s, jint index)
{
	if (index < 0 || index >= s->_variable_count)
		return NULL;
	return &s->_variables[index];
}

static product_record *record_at(data_visualization_state *s, jint index)
{
	if (index < 0 || index >= s->_record_count)
		return NULL;
	return &s->_records[index];
}

/* The count of variable index_type at sample index_value; 0 out of range. */
static jlong value_at(data_visualization_state *s, jint index_type, jint index_value)
{
	if (variable_at(s, index_type) == NULL || record_at(s, index_value) == NULL)
		return 0;
	return s->_values[(size_t)index_value * s->_variable_count + index_type];
}

#define STATE(ptr) CRYOSAT_STATE(data_visualization_state, ptr)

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
	data_visualization_state *s = STATE(ptr);
	cryosat_scene_free(env, &s->_scene);
	free_product(s);
	free(s);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1setSceneView
		(JNIEnv *env, jclass cls, jlong ptr, jlong scene_native_ptr)
{
	STATE(ptr)->_scene._scene_view = scene_native_ptr;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1setCurrentSceneController
		(JNIEnv *env, jclass cls, jlong ptr, jstring scene_controller_name)
{
	cryosat_set_string(env, &STATE(ptr)->_scene._scene_controller, scene_controller_name);
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1parseDataVisualizationProductData
		(JNIEnv *env, jclass cls, jlong ptr, jbyteArray data, jint data_length, jboolean has_user_data)
{
	data_visualization_state *s = STATE(ptr);
	// data_length comes from the caller; never read past the array.
	jsize n = (*env)->GetArrayLength(env, data);
	if (data_length < n)
		n = data_length < 0 ? 0 : data_length;
	free_product(s);
	s->_text = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)s->_text);
	// A NUL inside the bytes ends the text.
	s->_text[n] = '\0';
	s->_has_user_data = has_user_data;
	parse_product(s);
}

/* Product: values (position, time) and variable types. */

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueCount
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return STATE(ptr)->_record_count;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueLatitude
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_record *r = record_at(STATE(ptr), index_value);
	return r == NULL ? 0.0f : r->_latitude;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueLongitude
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_record *r = record_at(STATE(ptr), index_value);
	return r == NULL ? 0.0f : r->_longitude;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueHours
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_record *r = record_at(STATE(ptr), index_value);
	return r == NULL ? 0 : r->_seconds_of_day / 3600 % 24;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueMinutes
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_record *r = record_at(STATE(ptr), index_value);
	return r == NULL ? 0 : r->_seconds_of_day / 60 % 60;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueSeconds
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_record *r = record_at(STATE(ptr), index_value);
	return r == NULL ? 0 : r->_seconds_of_day % 60;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueTimeInSeconds
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_record *r = record_at(STATE(ptr), index_value);
	return r == NULL ? 0 : r->_seconds_of_day;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableTypeCount
		(JNIEnv *env, jclass cls, jlong ptr)
{
	return STATE(ptr)->_variable_count;
}

JNIEXPORT jchar JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableTypeDescriptor
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	product_variable *v = variable_at(STATE(ptr), index);
	return v == NULL ? 0 : v->_type;
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableName
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	product_variable *v = variable_at(STATE(ptr), index);
	return cryosat_new_string(env, v == NULL ? "" : v->_name);
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableUnitName
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	product_variable *v = variable_at(STATE(ptr), index);
	return cryosat_new_string(env, v == NULL ? "" : v->_unit);
}

JNIEXPORT jstring JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableDescription
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	product_variable *v = variable_at(STATE(ptr), index);
	return cryosat_new_string(env, v == NULL ? "" : v->_description);
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableSizeinBytes
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	product_variable *v = variable_at(STATE(ptr), index);
	return v == NULL ? 0 : v->_size;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableScaleUnitAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	product_variable *v = variable_at(STATE(ptr), index);
	return v == NULL ? 0.0f : v->_scale;
}

JNIEXPORT jboolean JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationIsVariableEnabled
		(JNIEnv *env, jclass cls, jlong ptr, jint variable_index)
{
	product_variable *v = variable_at(STATE(ptr), variable_index);
	return v == NULL ? JNI_FALSE : v->_enabled;
}

/* Values of a variable: the count, cast; AsFloat turns it into the unit. */

JNIEXPORT jlong JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValue
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return value_at(STATE(ptr), index_type, index_value);
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValueAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return (jint)value_at(STATE(ptr), index_type, index_value);
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValueParseShortAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return (jint)value_at(STATE(ptr), index_type, index_value);
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValueAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	data_visualization_state *s = STATE(ptr);
	product_variable *v = variable_at(s, index_type);
	return v == NULL ? 0.0f : (jfloat)value_at(s, index_type, index_value) * v->_scale;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableValueParseAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jint index_value)
{
	return (jfloat)value_at(STATE(ptr), index_type, index_value);
}

/* Thresholds and fill value of a variable (the index_value argument is a variable index). */

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMaxThresholdAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_variable *v = variable_at(STATE(ptr), index_value);
	return v == NULL ? 0 : (jint)v->_max;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMinThresholdAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_variable *v = variable_at(STATE(ptr), index_value);
	return v == NULL ? 0 : (jint)v->_min;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMaxThresholdParseShortAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_variable *v = variable_at(STATE(ptr), index_value);
	return v == NULL ? 0 : (jint)v->_max;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMinThresholdParseShortAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_variable *v = variable_at(STATE(ptr), index_value);
	return v == NULL ? 0 : (jint)v->_min;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMaxThresholdParseAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_variable *v = variable_at(STATE(ptr), index_value);
	return v == NULL ? 0.0f : (jfloat)v->_max;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableMinThresholdParseAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_variable *v = variable_at(STATE(ptr), index_value);
	return v == NULL ? 0.0f : (jfloat)v->_min;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableFillValueAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index)
{
	product_variable *v = variable_at(STATE(ptr), index);
	return v == NULL ? 0 : (jint)v->_fill;
}

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableFillValueParseShortAsInt
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_variable *v = variable_at(STATE(ptr), index_value);
	return v == NULL ? 0 : (jint)v->_fill;
}

JNIEXPORT jfloat JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductVariableFillValueParseAsFloat
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value)
{
	product_variable *v = variable_at(STATE(ptr), index_value);
	return v == NULL ? 0.0f : (jfloat)v->_fill;
}

/* Colours. */

JNIEXPORT jint JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1getDataVisualizationProductValueLUTIndex
		(JNIEnv *env, jclass cls, jlong ptr, jint index_variable_type, jint value_index)
{
	data_visualization_state *s = STATE(ptr);
	product_variable *v = variable_at(s, index_variable_type);
	// Only products with user data (baseline D) are coloured; fill values keep entry 0.
	if (!s->_has_user_data || v == NULL || record_at(s, value_index) == NULL)
		return 0;
	jlong value = value_at(s, index_variable_type, value_index);
	if (value == v->_fill)
		return 0;
	if (v->_min == v->_max)
		return 1;
	// The ramp 1..LUT_SIZE - 1 spans min..max; values outside take its ends.
	double t = ((double)value - (double)v->_min) / ((double)v->_max - (double)v->_min);
	if (t < 0.0)
		return 1;
	if (t >= 1.0)
		return LUT_SIZE - 1;
	return 1 + (int)(t * (LUT_SIZE - 1));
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
	data_visualization_state *s = STATE(ptr);
	s->_model_variable_index = variable_index;
	s->_model_has_user_data = has_user_data;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1updateDataVisualization3dProductVariableValues
		(JNIEnv *env, jclass cls, jlong ptr, jint index_type, jfloat min_value, jfloat max_value, jfloat z_scale)
{
	data_visualization_state *s = STATE(ptr);
	s->_values_index_type = index_type;
	s->_values_min = min_value;
	s->_values_max = max_value;
	s->_values_z_scale = z_scale;
}

JNIEXPORT void JNICALL Java_it_mivador_android_esacryosatapp_NativeInterface_00024AndroidDataVisualizationInterface__1updateDataVisualizationProductVariable3dCursor
		(JNIEnv *env, jclass cls, jlong ptr, jint index_value, jfloat min_value, jfloat max_value, jfloat z_scale)
{
	data_visualization_state *s = STATE(ptr);
	s->_cursor_index_value = index_value;
	s->_cursor_min = min_value;
	s->_cursor_max = max_value;
	s->_cursor_z_scale = z_scale;
}
