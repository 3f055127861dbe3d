/*
 * Stand-in for the app's native library libCryosatApp.so: a plain C stand-in without a renderer,
 * so that the app runs under Robolectric. Two-body orbit propagation from a TLE (see orbit.h).
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "orbit.h"

#define MU_KM3_S2 398600.4418
#define EARTH_RADIUS_KM 6371.0
#define SECONDS_PER_DAY 86400.0
#define JD_UNIX_EPOCH 2440587.5
#define JD_J2000 2451545.0
#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#define DEG (M_PI / 180.0)

/* The number in columns [start, start + length) of line (0-based); TLE fields are fixed-width. */
static double field(const char *line, int start, int length)
{
	char buf[16];
	memcpy(buf, line + start, length);
	buf[length] = '\0';
	return strtod(buf, NULL);
}

int orbit_parse_tle(const char *line_1, const char *line_2, orbit_tle *tle)
{
	// Column 63 (mean motion's last digit) is the last one read.
	if (line_1 == NULL || line_2 == NULL || strlen(line_1) < 32 || strlen(line_2) < 63
			|| line_1[0] != '1' || line_2[0] != '2')
		return 0;
	// Two-digit epoch year: 57-99 are 1957-1999 (the first satellites), the rest 2000-2056.
	int year = (int)field(line_1, 18, 2);
	year += year < 57 ? 2000 : 1900;
	// The day of year counts from 1.0 at 0h on January 1.
	tle->epoch_jd = orbit_jd_from_utc(year, 1, 1, 0, 0, 0) + field(line_1, 20, 12) - 1.0;
	tle->inclination = field(line_2, 8, 8) * DEG;
	tle->raan = field(line_2, 17, 8) * DEG;
	// The eccentricity is written without its leading "0.".
	tle->eccentricity = field(line_2, 26, 7) * 1e-7;
	tle->arg_perigee = field(line_2, 34, 8) * DEG;
	tle->mean_anomaly = field(line_2, 43, 8) * DEG;
	tle->mean_motion = field(line_2, 52, 11) * 2.0 * M_PI / SECONDS_PER_DAY;
	if (tle->mean_motion <= 0.0)
		return 0;
	tle->semi_major_axis = cbrt(MU_KM3_S2 / (tle->mean_motion * tle->mean_motion));
	return 1;
}

/* Earth-fixed position (km) at jd: Kepler in the orbit plane, rotated to ECI, then by GMST. */
static void position_ecef(const orbit_tle *tle, double jd, double r[3])
{
	double e = tle->eccentricity;
	double m = fmod(tle->mean_anomaly + tle->mean_motion * (jd - tle->epoch_jd) * SECONDS_PER_DAY, 2.0 * M_PI);
	// Kepler's equation M = E - e sin E by Newton; a few steps suffice for near-circular orbits.
	double ea = e < 0.8 ? m : M_PI;
	for (int i = 0; i < 30; i++) {
		double step = (ea - e * sin(ea) - m) / (1.0 - e * cos(ea));
		ea -= step;
		if (fabs(step) < 1e-12)
			break;
	}
	double xp = tle->semi_major_axis * (cos(ea) - e);
	double yp = tle->semi_major_axis * sqrt(1.0 - e * e) * sin(ea);

	double co = cos(tle->raan), so = sin(tle->raan);
	double cw = cos(tle->arg_perigee), sw = sin(tle->arg_perigee);
	double ci = cos(tle->inclination), si = sin(tle->inclination);
	double x = (co * cw - so * sw * ci) * xp + (-co * sw - so * cw * ci) * yp;
	double y = (so * cw + co * sw * ci) * xp + (-so * sw + co * cw * ci) * yp;
	double z = (sw * si) * xp + (cw * si) * yp;

	// GMST, IAU 1982, in seconds of time; UTC stands in for UT1.
	double t = (jd - JD_J2000) / 36525.0;
	double gmst = 67310.54841 + (876600.0 * 3600.0 + 8640184.812866) * t + 0.093104 * t * t - 6.2e-6 * t * t * t;
	double theta = fmod(gmst, SECONDS_PER_DAY) / SECONDS_PER_DAY * 2.0 * M_PI;
	r[0] = cos(theta) * x + sin(theta) * y;
	r[1] = -sin(theta) * x + cos(theta) * y;
	r[2] = z;
}

void orbit_sub_point(const orbit_tle *tle, double jd, double *latitude, double *longitude)
{
	double r[3];
	position_ecef(tle, jd, r);
	*latitude = atan2(r[2], hypot(r[0], r[1])) / DEG;
	*longitude = atan2(r[1], r[0]) / DEG;
}

void orbit_look_angles(const orbit_tle *tle, double jd, double latitude, double longitude,
		double *azimuth, double *elevation)
{
	double r[3];
	position_ecef(tle, jd, r);
	double cp = cos(latitude * DEG), sp = sin(latitude * DEG);
	double cl = cos(longitude * DEG), sl = sin(longitude * DEG);
	// Station to satellite, turned into east / north / up at the station.
	double dx = r[0] - EARTH_RADIUS_KM * cp * cl;
	double dy = r[1] - EARTH_RADIUS_KM * cp * sl;
	double dz = r[2] - EARTH_RADIUS_KM * sp;
	double east = -sl * dx + cl * dy;
	double north = -sp * cl * dx - sp * sl * dy + cp * dz;
	double up = cp * cl * dx + cp * sl * dy + sp * dz;
	double az = atan2(east, north) / DEG;
	*azimuth = az < 0.0 ? az + 360.0 : az;
	*elevation = atan2(up, hypot(east, north)) / DEG;
}

double orbit_jd_from_unix(double seconds)
{
	return JD_UNIX_EPOCH + seconds / SECONDS_PER_DAY;
}

double orbit_jd_from_utc(int year, int month, int day, int hour, int minute, double second)
{
	// Meeus: January and February count as months 13 and 14 of the previous year.
	if (month <= 2) {
		year -= 1;
		month += 12;
	}
	int a = year / 100;
	int b = 2 - a + a / 4;
	return floor(365.25 * (year + 4716)) + floor(30.6001 * (month + 1)) + day + b - 1524.5
			+ (hour + minute / 60.0 + second / 3600.0) / 24.0;
}

double orbit_distance_km(double latitude_1, double longitude_1, double latitude_2, double longitude_2)
{
	// Haversine: stays accurate for the short distances an area radius is about.
	double dlat = (latitude_2 - latitude_1) * DEG;
	double dlon = (longitude_2 - longitude_1) * DEG;
	double h = sin(dlat / 2) * sin(dlat / 2)
			+ cos(latitude_1 * DEG) * cos(latitude_2 * DEG) * sin(dlon / 2) * sin(dlon / 2);
	return 2.0 * EARTH_RADIUS_KM * asin(sqrt(h < 1.0 ? h : 1.0));
}
