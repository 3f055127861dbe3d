/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. The orbit propagation shared by tracking.c and
 * area_selection.c: a TLE read as plain Kepler elements, two-body propagation (no J2, no drag),
 * Earth rotation by GMST and a spherical Earth. Good enough for labels and ground tracks, not for
 * real pointing.
 */
#ifndef ORBIT_H
#define ORBIT_H

/* Mean Kepler elements of one TLE; angles in radians. */
typedef struct {
	double epoch_jd;
	double inclination;
	double raan;
	double eccentricity;
	double arg_perigee;
	double mean_anomaly;
	/* radians per second */
	double mean_motion;
	/* km, from the mean motion */
	double semi_major_axis;
} orbit_tle;

/* Reads TLE line 1 (epoch) and line 2 (elements) by their fixed columns; 0 when they are not TLE lines. */
int orbit_parse_tle(const char *line_1, const char *line_2, orbit_tle *tle);

/* Sub-satellite point at the Julian date jd, in degrees, longitude in [-180, 180]. */
void orbit_sub_point(const orbit_tle *tle, double jd, double *latitude, double *longitude);

/* Azimuth (0..360 from north, clockwise) and elevation in degrees of the satellite seen from a
 * station on the surface at latitude / longitude (degrees). */
void orbit_look_angles(const orbit_tle *tle, double jd, double latitude, double longitude,
		double *azimuth, double *elevation);

/* Julian dates (UTC) from Unix seconds and from a calendar date, month 1-12. */
double orbit_jd_from_unix(double seconds);
double orbit_jd_from_utc(int year, int month, int day, int hour, int minute, double second);

/* Great-circle distance in km between two points given in degrees. */
double orbit_distance_km(double latitude_1, double longitude_1, double latitude_2, double longitude_2);

#endif
