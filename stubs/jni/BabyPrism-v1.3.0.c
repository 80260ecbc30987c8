/*
 * Stand-in for the native BabyPrism-v1.3.0 library (com.fendador.mobilesdks.BabyPrism) and for the
 * two profile-description natives of com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile,
 * whose library is not in the tree. Written from the Java callers; the colour work is done by
 * Little CMS 2 (Debian's liblcms2):
 *  - the list of patches a calibration shows (jniGetDisplayProfilePatchesWithBlackpointAdjustment),
 *  - a matrix/shaper display ICC profile built from the measured XYZ of those patches, with the
 *    white point, gamma, brightness and ambient settings of its setters, saved with jniSaveWithPath,
 *  - lookup tables between ICC profiles (rendering intent, optional soft proof) in the 1024x64 RGBA
 *    texture layout that LutRenderer's shader reads, and a bitmap put through such a table,
 *  - the AES key of the measurements file, derived openly (MD5 of a fixed label), so it is the same
 *    on every run.
 */
#include <jni.h>
#include <lcms2.h>
#include <lcms2_plugin.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CURVE_POINTS 1024

/* ---- the key of the measurements file ---------------------------------------------------------- */

JNIEXPORT jbyteArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetEncryptionKey(JNIEnv *env, jobject self)
{
	static const char label[] = "BabyPrism-v1.3.0 MobileXML 2.0.0";
	cmsProfileID digest;
	cmsHANDLE md5 = cmsMD5alloc(NULL);
	if (md5 == NULL)
		return NULL;
	cmsMD5add(md5, (const cmsUInt8Number *) label, sizeof label - 1);
	cmsMD5finish(&digest, md5);
	jbyteArray key = (*env)->NewByteArray(env, 16);
	(*env)->SetByteArrayRegion(env, key, 0, 16, (const jbyte *) digest.ID8);
	return key;
}

/* ---- the patch list ------------------------------------------------------------------------------
 * PatchMeasureTask checks each reading against the one before: below index 26 a patch that is not
 * white, black or a full primary may not read brighter than the patch before it; from index 26 on
 * such patches may not read brighter than the last such patch (index 26 sets the reference). So the
 * list is: white; for red, green and blue the full primary and then its ramp down in
 * (levels - 1) steps; black (index 25 for 9 levels); then the gray ramp of `grays` levels from
 * white (index 26) down, its black repeated `blacks` times so the black point is read more than
 * once. */
static int put_patch(double *p, int i, int r, int g, int b)
{
	p[3 * i] = r;
	p[3 * i + 1] = g;
	p[3 * i + 2] = b;
	return i + 1;
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetDisplayProfilePatchesWithBlackpointAdjustment(JNIEnv *env, jobject self, jint grays, jint levels, jint blacks)
{
	if (grays < 3 || levels < 2 || blacks < 1)
		return (*env)->NewDoubleArray(env, 0);
	int count = 2 + 3 * (levels - 1) + grays - 1 + blacks, i = 0;
	double *p = malloc(sizeof(double) * 3 * count);
	i = put_patch(p, i, 255, 255, 255);
	for (int c = 0; c < 3; c++)
		for (int k = levels - 1; k >= 1; k--) {
			int v = (int) lround(255.0 * k / (levels - 1));
			i = put_patch(p, i, c == 0 ? v : 0, c == 1 ? v : 0, c == 2 ? v : 0);
		}
	i = put_patch(p, i, 0, 0, 0);
	for (int k = grays - 1; k >= 1; k--) {
		int v = (int) lround(255.0 * k / (grays - 1));
		i = put_patch(p, i, v, v, v);
	}
	for (int k = 0; k < blacks; k++)
		i = put_patch(p, i, 0, 0, 0);
	jdoubleArray result = (*env)->NewDoubleArray(env, 3 * count);
	(*env)->SetDoubleArrayRegion(env, result, 0, 3 * count, p);
	free(p);
	return result;
}

/* ---- the display model ---------------------------------------------------------------------------
 * Fitted from measured patches: white, black and the three full primaries (averaged where a patch
 * repeats), a tone curve shared by the channels from the gray ramp, and per channel the ratio of its
 * own ramp to that curve. */
typedef struct {
	int n;
	double *xyz, *rgb;
	int brightnessCount;
	double *brightnessLevels, *brightnessXyz;
	int whitePoint;		/* 0 native, 50 D50, 65 D65 */
	double gamma, reflectance, ambientLux, brightness, version;
	int ambientCompensation, embedVcgt, maxLuminosity;
} Display;

typedef struct {
	cmsCIEXYZ white, black, primary[3];
	float curve[3][CURVE_POINTS];	/* relative response of each channel, 0 at black, 1 at full */
} Model;

static void sort_points(double *v, double *y, int n)
{
	for (int i = 1; i < n; i++)
		for (int j = i; j > 0 && v[j - 1] > v[j]; j--) {
			double t = v[j]; v[j] = v[j - 1]; v[j - 1] = t;
			t = y[j]; y[j] = y[j - 1]; y[j - 1] = t;
		}
}

/* piecewise linear through sorted points, constant outside them */
static double interpolate(const double *v, const double *y, int n, double x)
{
	if (x <= v[0])
		return y[0];
	for (int i = 1; i < n; i++)
		if (x <= v[i])
			return v[i] == v[i - 1] ? y[i] : y[i - 1] + (y[i] - y[i - 1]) * (x - v[i - 1]) / (v[i] - v[i - 1]);
	return y[n - 1];
}

static void add_xyz(cmsCIEXYZ *sum, const double *xyz)
{
	sum->X += xyz[0];
	sum->Y += xyz[1];
	sum->Z += xyz[2];
}

static void scale_xyz(cmsCIEXYZ *c, double f)
{
	c->X *= f;
	c->Y *= f;
	c->Z *= f;
}

static int fit_model(const double *xyz, const double *rgb, int n, Model *m)
{
	int whites = 0, blacks = 0, primaries[3] = {0, 0, 0}, grays = 0, ramp[3] = {0, 0, 0};
	double *gv = malloc(sizeof(double) * (n + 2)), *gy = malloc(sizeof(double) * (n + 2));
	double *rv[3], *ry[3];
	int ok = 0;
	memset(m, 0, sizeof *m);
	for (int c = 0; c < 3; c++) {
		rv[c] = malloc(sizeof(double) * (n + 2));
		ry[c] = malloc(sizeof(double) * (n + 2));
	}
	for (int i = 0; i < n; i++) {
		int r = (int) lround(rgb[3 * i]), g = (int) lround(rgb[3 * i + 1]), b = (int) lround(rgb[3 * i + 2]);
		if (r == 255 && g == 255 && b == 255) {
			add_xyz(&m->white, xyz + 3 * i);
			whites++;
		} else if (r == 0 && g == 0 && b == 0) {
			add_xyz(&m->black, xyz + 3 * i);
			blacks++;
		} else if (r == g && g == b) {
			gv[grays] = r / 255.0;
			gy[grays++] = xyz[3 * i + 1];
		} else {
			int v[3] = {r, g, b};
			for (int c = 0; c < 3; c++)
				if (v[c] > 0 && v[(c + 1) % 3] == 0 && v[(c + 2) % 3] == 0) {
					if (v[c] == 255) {
						add_xyz(&m->primary[c], xyz + 3 * i);
						primaries[c]++;
					} else {
						rv[c][ramp[c]] = v[c] / 255.0;
						ry[c][ramp[c]++] = xyz[3 * i + 1];
					}
				}
		}
	}
	if (whites == 0 || blacks == 0 || grays == 0 || !primaries[0] || !primaries[1] || !primaries[2])
		goto done;
	scale_xyz(&m->white, 1.0 / whites);
	scale_xyz(&m->black, 1.0 / blacks);
	double range = m->white.Y - m->black.Y;
	if (!(range > 0))
		goto done;
	for (int c = 0; c < 3; c++) {
		scale_xyz(&m->primary[c], 1.0 / primaries[c]);
		if (!(m->primary[c].Y > m->black.Y))
			goto done;
	}

	/* gray ramp as a relative curve, ends pinned, kept rising */
	for (int i = 0; i < grays; i++)
		gy[i] = (gy[i] - m->black.Y) / range;
	gv[grays] = 0; gy[grays++] = 0;
	gv[grays] = 1; gy[grays++] = 1;
	sort_points(gv, gy, grays);
	for (int i = 0; i < grays; i++)
		gy[i] = fmin(fmax(i > 0 ? fmax(gy[i], gy[i - 1]) : gy[i], 0), 1);

	for (int c = 0; c < 3; c++) {
		/* ratio of the channel's own relative response to the gray curve at its ramp levels */
		int k = 0;
		for (int i = 0; i < ramp[c]; i++) {
			double gray = interpolate(gv, gy, grays, rv[c][i]);
			if (gray > 1e-4) {
				rv[c][k] = rv[c][i];
				ry[c][k++] = (ry[c][i] - m->black.Y) / (m->primary[c].Y - m->black.Y) / gray;
			}
		}
		rv[c][k] = 1; ry[c][k++] = 1;
		sort_points(rv[c], ry[c], k);
		float last = 0;
		for (int j = 0; j < CURVE_POINTS; j++) {
			double x = (double) j / (CURVE_POINTS - 1);
			double t = interpolate(gv, gy, grays, x) * interpolate(rv[c], ry[c], k, x);
			last = (float) fmin(fmax(t, last), 1);
			m->curve[c][j] = last;
		}
		m->curve[c][CURVE_POINTS - 1] = 1;
	}
	cmsMAT3 colorants;
	for (int c = 0; c < 3; c++) {
		colorants.v[0].n[c] = m->primary[c].X - m->black.X;
		colorants.v[1].n[c] = m->primary[c].Y - m->black.Y;
		colorants.v[2].n[c] = m->primary[c].Z - m->black.Z;
	}
	cmsMAT3 inverse;
	ok = _cmsMAT3inverse(&colorants, &inverse);
done:
	free(gv);
	free(gy);
	for (int c = 0; c < 3; c++) {
		free(rv[c]);
		free(ry[c]);
	}
	return ok;
}

/* measured XYZ and RGB of n patches, or 0 when the arrays are short */
static int read_patches(JNIEnv *env, jint n, jdoubleArray xyzArray, jdoubleArray rgbArray, double **xyz, double **rgb)
{
	if (n <= 0 || xyzArray == NULL || rgbArray == NULL
			|| (*env)->GetArrayLength(env, xyzArray) < 3 * n || (*env)->GetArrayLength(env, rgbArray) < 3 * n)
		return 0;
	*xyz = malloc(sizeof(double) * 3 * n);
	*rgb = malloc(sizeof(double) * 3 * n);
	(*env)->GetDoubleArrayRegion(env, xyzArray, 0, 3 * n, *xyz);
	(*env)->GetDoubleArrayRegion(env, rgbArray, 0, 3 * n, *rgb);
	return 1;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniCanCreateDisplayProfile(JNIEnv *env, jobject self, jint n, jdoubleArray measured, jdoubleArray patches)
{
	double *xyz, *rgb;
	Model model;
	if (!read_patches(env, n, measured, patches, &xyz, &rgb))
		return JNI_FALSE;
	int ok = fit_model(xyz, rgb, n, &model);
	free(xyz);
	free(rgb);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniCreateDisplayProfileWithRGBValues(JNIEnv *env, jobject self, jint n, jdoubleArray measured, jdoubleArray patches)
{
	double *xyz, *rgb;
	Model model;
	if (!read_patches(env, n, measured, patches, &xyz, &rgb))
		return 0;
	if (!fit_model(xyz, rgb, n, &model)) {
		free(xyz);
		free(rgb);
		return 0;
	}
	Display *d = calloc(1, sizeof(Display));
	d->n = n;
	d->xyz = xyz;
	d->rgb = rgb;
	d->gamma = 2.2;
	d->brightness = 1;
	d->version = 4.3;
	return (jlong) (intptr_t) d;
}

#define DISPLAY(handle) Display *d = (Display *) (intptr_t) (handle); if (d == NULL) return JNI_FALSE

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniReleaseDisplayProfile(JNIEnv *env, jobject self, jlong handle)
{
	DISPLAY(handle);
	free(d->xyz);
	free(d->rgb);
	free(d->brightnessLevels);
	free(d->brightnessXyz);
	free(d);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetUsingAmbientCompensation(JNIEnv *env, jobject self, jlong handle, jboolean on)
{
	DISPLAY(handle);
	d->ambientCompensation = on;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetAmbientLevel(JNIEnv *env, jobject self, jlong handle, jdouble lux)
{
	DISPLAY(handle);
	d->ambientLux = lux;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetGammaToNumeric(JNIEnv *env, jobject self, jlong handle, jdouble gamma)
{
	DISPLAY(handle);
	if (!(gamma > 0))
		return JNI_FALSE;
	d->gamma = gamma;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetWhitePointToD50(JNIEnv *env, jobject self, jlong handle)
{
	DISPLAY(handle);
	d->whitePoint = 50;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetWhitePointToD65(JNIEnv *env, jobject self, jlong handle)
{
	DISPLAY(handle);
	d->whitePoint = 65;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetWhitePointToNative(JNIEnv *env, jobject self, jlong handle)
{
	DISPLAY(handle);
	d->whitePoint = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetMaxLuminosity(JNIEnv *env, jobject self, jlong handle)
{
	DISPLAY(handle);
	d->maxLuminosity = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetEmbedVCGT(JNIEnv *env, jobject self, jlong handle)
{
	DISPLAY(handle);
	d->embedVcgt = 1;
	return JNI_TRUE;
}

/* 0x1AE is version 4.3, 0x0F0 version 2.4 */
JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetVersion(JNIEnv *env, jobject self, jlong handle, jint version)
{
	DISPLAY(handle);
	if (version < 200 || version >= 500)
		return JNI_FALSE;
	d->version = version / 100.0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetScreenReflectancePercentage(JNIEnv *env, jobject self, jlong handle, jdouble percentage)
{
	DISPLAY(handle);
	d->reflectance = percentage / 100;
	return JNI_TRUE;
}

/* the screen brightness setting, 0..1, as the brightness measurements give it */
JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetScreenBrightness(JNIEnv *env, jobject self, jlong handle, jdouble brightness)
{
	DISPLAY(handle);
	d->brightness = brightness;
	return JNI_TRUE;
}

/* white XYZ read at `count` brightness settings; the array of 3 * count values is the XYZ one */
JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSetScreenBrightnessMeasurements(JNIEnv *env, jobject self, jlong handle, jint count, jdoubleArray first, jdoubleArray second)
{
	DISPLAY(handle);
	if (count <= 0 || first == NULL || second == NULL)
		return JNI_FALSE;
	jdoubleArray xyz = (*env)->GetArrayLength(env, first) >= 3 * count ? first : second;
	jdoubleArray levels = xyz == first ? second : first;
	if ((*env)->GetArrayLength(env, xyz) < 3 * count || (*env)->GetArrayLength(env, levels) < count)
		return JNI_FALSE;
	free(d->brightnessLevels);
	free(d->brightnessXyz);
	d->brightnessLevels = malloc(sizeof(double) * count);
	d->brightnessXyz = malloc(sizeof(double) * 3 * count);
	(*env)->GetDoubleArrayRegion(env, levels, 0, count, d->brightnessLevels);
	(*env)->GetDoubleArrayRegion(env, xyz, 0, 3 * count, d->brightnessXyz);
	d->brightnessCount = count;
	return JNI_TRUE;
}

/* white luminance at the current brightness relative to the brightest measured setting */
static double brightness_scale(const Display *d)
{
	int n = d->brightnessCount;
	if (n < 2)
		return 1;
	double *v = malloc(sizeof(double) * n), *y = malloc(sizeof(double) * n);
	for (int i = 0; i < n; i++) {
		v[i] = d->brightnessLevels[i];
		y[i] = d->brightnessXyz[3 * i + 1];
	}
	sort_points(v, y, n);
	double scale = y[n - 1] > 0 ? interpolate(v, y, n, d->brightness) / y[n - 1] : 1;
	free(v);
	free(y);
	return scale > 0 ? scale : 1;
}

/* Bradford adaptation from one white to another */
static void bradford(cmsMAT3 *result, const cmsCIEXYZ *from, const cmsCIEXYZ *to)
{
	cmsMAT3 cone = {{{{0.8951, 0.2664, -0.1614}}, {{-0.7502, 1.7135, 0.0367}}, {{0.0389, -0.0685, 1.0296}}}};
	cmsMAT3 inverse, gain, tmp;
	cmsVEC3 f, t, cf, ct;
	_cmsVEC3init(&f, from->X, from->Y, from->Z);
	_cmsVEC3init(&t, to->X, to->Y, to->Z);
	_cmsMAT3eval(&cf, &cone, &f);
	_cmsMAT3eval(&ct, &cone, &t);
	memset(&gain, 0, sizeof gain);
	for (int i = 0; i < 3; i++)
		gain.v[i].n[i] = ct.n[i] / cf.n[i];
	_cmsMAT3inverse(&cone, &inverse);
	_cmsMAT3per(&tmp, &gain, &cone);
	_cmsMAT3per(result, &inverse, &tmp);
}

/* value at which a rising table reaches y */
static double invert_curve(const float *curve, double y)
{
	if (y <= curve[0])
		return 0;
	for (int j = 1; j < CURVE_POINTS; j++)
		if (y <= curve[j])
			return (j - 1 + (curve[j] > curve[j - 1] ? (y - curve[j - 1]) / (curve[j] - curve[j - 1]) : 0)) / (CURVE_POINTS - 1);
	return 1;
}

static void write_text(cmsHPROFILE profile, cmsTagSignature tag, const char *text)
{
	cmsMLU *mlu = cmsMLUalloc(NULL, 1);
	cmsMLUsetASCII(mlu, "en", "US", text);
	cmsWriteTag(profile, tag, mlu);
	cmsMLUfree(mlu);
}

/*
 * The profile describes the display as measured, at the current brightness and, with ambient
 * compensation, with the screen's reflection of the ambient light added to its black. Its white is
 * the one asked for: native, or D50/D65 at the highest luminance the display reaches in that colour
 * (at most 120 cd/m2 unless maximum luminosity is asked for). The embedded video card gamma (vcgt)
 * holds the channel curves that would calibrate the display to that white and the numeric gamma.
 */
JNIEXPORT jboolean JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniSaveWithPath(JNIEnv *env, jobject self, jlong handle, jstring path)
{
	DISPLAY(handle);
	Model m;
	if (path == NULL || !fit_model(d->xyz, d->rgb, d->n, &m))
		return JNI_FALSE;

	double scale = brightness_scale(d);
	double flare = d->ambientCompensation ? d->reflectance * d->ambientLux / M_PI : 0;
	double range = scale * (m.white.Y - m.black.Y);
	double offset = (scale * m.black.Y + flare) / range;
	float curve[3][CURVE_POINTS];
	cmsMAT3 colorants;
	for (int c = 0; c < 3; c++) {
		for (int j = 0; j < CURVE_POINTS; j++)
			curve[c][j] = (float) ((offset + m.curve[c][j]) / (1 + offset));
		colorants.v[0].n[c] = scale * (m.primary[c].X - m.black.X) * (1 + offset);
		colorants.v[1].n[c] = scale * (m.primary[c].Y - m.black.Y) * (1 + offset);
		colorants.v[2].n[c] = scale * (m.primary[c].Z - m.black.Z) * (1 + offset);
	}

	/* white: the drive of each channel that gives it, and its XYZ */
	cmsVEC3 drive, target;
	_cmsVEC3init(&drive, 1, 1, 1);
	if (d->whitePoint) {
		cmsCIExyY xyY;
		cmsCIEXYZ illuminant;
		cmsVEC3 solution;
		cmsMAT3 copy = colorants;
		cmsWhitePointFromTemp(&xyY, d->whitePoint == 50 ? 5003 : 6504);
		xyY.Y = 1;
		cmsxyY2XYZ(&illuminant, &xyY);
		_cmsVEC3init(&target, illuminant.X, illuminant.Y, illuminant.Z);
		if (_cmsMAT3solve(&solution, &copy, &target) && solution.n[0] > 0 && solution.n[1] > 0 && solution.n[2] > 0) {
			double most = fmax(solution.n[0], fmax(solution.n[1], solution.n[2]));
			_cmsVEC3init(&drive, solution.n[0] / most, solution.n[1] / most, solution.n[2] / most);
		}
	}
	_cmsMAT3eval(&target, &colorants, &drive);
	if (!d->maxLuminosity && target.n[1] > 120) {
		double cap = 120 / target.n[1];
		for (int c = 0; c < 3; c++) {
			drive.n[c] *= cap;
			target.n[c] *= cap;
		}
	}
	cmsCIEXYZ white = {target.n[0], target.n[1], target.n[2]};
	cmsCIEXYZ relativeWhite = {white.X / white.Y, 1, white.Z / white.Y};
	cmsMAT3 adaptation;
	bradford(&adaptation, &relativeWhite, cmsD50_XYZ());

	cmsHPROFILE profile = cmsCreateProfilePlaceholder(NULL);
	cmsSetProfileVersion(profile, d->version);
	cmsSetDeviceClass(profile, cmsSigDisplayClass);
	cmsSetColorSpace(profile, cmsSigRgbData);
	cmsSetPCS(profile, cmsSigXYZData);
	cmsSetHeaderRenderingIntent(profile, INTENT_PERCEPTUAL);
	char description[128];
	snprintf(description, sizeof description, "Display profile (%s white, gamma %.2f)",
			d->whitePoint == 65 ? "D65" : d->whitePoint == 50 ? "D50" : "native", d->gamma);
	write_text(profile, cmsSigProfileDescriptionTag, description);
	write_text(profile, cmsSigCopyrightTag, "No copyright, use freely");
	cmsWriteTag(profile, cmsSigMediaWhitePointTag, d->version >= 4 ? cmsD50_XYZ() : &relativeWhite);
	cmsWriteTag(profile, cmsSigChromaticAdaptationTag, &adaptation);
	cmsCIEXYZ luminance = {0, white.Y, 0};
	cmsWriteTag(profile, cmsSigLuminanceTag, &luminance);
	cmsTagSignature colorantTags[3] = {cmsSigRedColorantTag, cmsSigGreenColorantTag, cmsSigBlueColorantTag};
	cmsTagSignature curveTags[3] = {cmsSigRedTRCTag, cmsSigGreenTRCTag, cmsSigBlueTRCTag};
	cmsToneCurve *trc[3], *vcgt[3];
	for (int c = 0; c < 3; c++) {
		cmsVEC3 column, adapted;
		_cmsVEC3init(&column, colorants.v[0].n[c] / white.Y, colorants.v[1].n[c] / white.Y, colorants.v[2].n[c] / white.Y);
		_cmsMAT3eval(&adapted, &adaptation, &column);
		cmsCIEXYZ colorant = {adapted.n[0], adapted.n[1], adapted.n[2]};
		cmsWriteTag(profile, colorantTags[c], &colorant);
		trc[c] = cmsBuildTabulatedToneCurveFloat(NULL, CURVE_POINTS, curve[c]);
		cmsWriteTag(profile, curveTags[c], trc[c]);

		float calibration[256];
		for (int j = 0; j < 256; j++)
			calibration[j] = (float) invert_curve(curve[c], curve[c][0] + (drive.n[c] - curve[c][0]) * pow(j / 255.0, d->gamma));
		vcgt[c] = cmsBuildTabulatedToneCurveFloat(NULL, 256, calibration);
	}
	if (d->embedVcgt)
		cmsWriteTag(profile, cmsSigVcgtTag, vcgt);

	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	cmsBool saved = cmsSaveProfileToFile(profile, file);
	(*env)->ReleaseStringUTFChars(env, path, file);
	for (int c = 0; c < 3; c++) {
		cmsFreeToneCurve(trc[c]);
		cmsFreeToneCurve(vcgt[c]);
	}
	cmsCloseProfile(profile);
	return saved ? JNI_TRUE : JNI_FALSE;
}

/* ---- lookup tables -------------------------------------------------------------------------------
 * The texture LutRenderer's shader reads: `width` x `height` RGBA texels; texel (x, y) holds the
 * output for red level x / n, blue level x % n (n * n = width) and green level y. */

static cmsHPROFILE open_profile(JNIEnv *env, jstring path, jbyteArray data)
{
	cmsHPROFILE profile = NULL;
	if (data != NULL && (*env)->GetArrayLength(env, data) > 0) {
		jsize length = (*env)->GetArrayLength(env, data);
		jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
		profile = cmsOpenProfileFromMem(bytes, length);
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	} else if (path != NULL) {
		const char *file = (*env)->GetStringUTFChars(env, path, NULL);
		profile = cmsOpenProfileFromFile(file, "r");
		(*env)->ReleaseStringUTFChars(env, path, file);
	}
	return profile;
}

/* intents as RenderingIntent orders them; the fifth is relative colorimetric with black point
 * compensation */
static jbyteArray build_lut(JNIEnv *env, cmsHPROFILE source, cmsHPROFILE display, cmsHPROFILE proof, int intent, int height, int width)
{
	jbyteArray result = NULL;
	int n = (int) lround(sqrt(width));
	cmsHTRANSFORM transform = NULL;
	cmsUInt32Number flags = 0;
	if (intent == 4) {
		intent = INTENT_RELATIVE_COLORIMETRIC;
		flags = cmsFLAGS_BLACKPOINTCOMPENSATION;
	} else if (intent < 0 || intent > 3)
		intent = INTENT_PERCEPTUAL;
	if (source == NULL || display == NULL || n < 2 || n * n != width || height < 2
			|| cmsGetColorSpace(source) != cmsSigRgbData || cmsGetColorSpace(display) != cmsSigRgbData)
		goto done;
	if (proof != NULL)
		transform = cmsCreateProofingTransform(source, TYPE_RGB_FLT, display, TYPE_RGB_FLT, proof, intent,
				INTENT_RELATIVE_COLORIMETRIC, flags | cmsFLAGS_SOFTPROOFING);
	else
		transform = cmsCreateTransform(source, TYPE_RGB_FLT, display, TYPE_RGB_FLT, intent, flags);
	if (transform == NULL)
		goto done;
	float *in = malloc(sizeof(float) * 3 * width), *out = malloc(sizeof(float) * 3 * width);
	jbyte *texels = malloc((size_t) width * height * 4);
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			in[3 * x] = (float) (x / n) / (n - 1);
			in[3 * x + 1] = (float) y / (height - 1);
			in[3 * x + 2] = (float) (x % n) / (n - 1);
		}
		cmsDoTransform(transform, in, out, width);
		for (int x = 0; x < width; x++) {
			jbyte *texel = texels + 4 * ((size_t) y * width + x);
			for (int c = 0; c < 3; c++)
				texel[c] = (jbyte) lround(fmin(fmax(out[3 * x + c], 0), 1) * 255);
			texel[3] = (jbyte) 255;
		}
	}
	result = (*env)->NewByteArray(env, width * height * 4);
	(*env)->SetByteArrayRegion(env, result, 0, width * height * 4, texels);
	free(in);
	free(out);
	free(texels);
	cmsDeleteTransform(transform);
done:
	if (source != NULL)
		cmsCloseProfile(source);
	if (display != NULL)
		cmsCloseProfile(display);
	if (proof != NULL)
		cmsCloseProfile(proof);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniCreateLutForProfiles(JNIEnv *env, jobject self,
		jstring sourcePath, jlong sourceLength, jstring displayPath, jbyteArray extra, jlong extraLength,
		jbyteArray extra2, jlong extra2Length, jint height, jint width, jint type)
{
	return build_lut(env, open_profile(env, sourcePath, NULL), open_profile(env, displayPath, NULL), NULL,
			INTENT_PERCEPTUAL, height, width);
}

JNIEXPORT jbyteArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniCreateLutForProfilesWithData(JNIEnv *env, jobject self,
		jbyteArray source, jlong sourceLength, jstring displayPath, jbyteArray extra, jlong extraLength,
		jbyteArray extra2, jlong extra2Length, jint height, jint width, jint type)
{
	return build_lut(env, open_profile(env, NULL, source), open_profile(env, displayPath, NULL), NULL,
			INTENT_PERCEPTUAL, height, width);
}

JNIEXPORT jbyteArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniCreateLutForProfilesWithSoftproof(JNIEnv *env, jobject self,
		jstring sourcePath, jlong sourceLength, jstring displayPath, jstring proofPath, jint intent,
		jbyteArray extra, jlong extraLength, jbyteArray extra2, jlong extra2Length, jint height, jint width, jint type)
{
	return build_lut(env, open_profile(env, sourcePath, NULL), open_profile(env, displayPath, NULL),
			open_profile(env, proofPath, NULL), intent, height, width);
}

JNIEXPORT jbyteArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniCreateLutForProfilesWithSoftproofData(JNIEnv *env, jobject self,
		jbyteArray source, jlong sourceLength, jstring displayPath, jstring proofPath, jint intent,
		jbyteArray extra, jlong extraLength, jbyteArray extra2, jlong extra2Length, jint height, jint width, jint type)
{
	return build_lut(env, open_profile(env, NULL, source), open_profile(env, displayPath, NULL),
			open_profile(env, proofPath, NULL), intent, height, width);
}

JNIEXPORT jbyteArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniCreateSoftProofLutForProfileAndSoftProfileWithData(JNIEnv *env, jobject self,
		jbyteArray source, jlong sourceLength, jstring displayPath, jbyteArray proof, jlong proofLength, jint intent,
		jbyteArray extra, jlong extraLength, jbyteArray extra2, jlong extra2Length, jint height, jint width, jint type)
{
	return build_lut(env, open_profile(env, NULL, source), open_profile(env, displayPath, NULL),
			open_profile(env, NULL, proof), intent, height, width);
}

/* A copy of the bitmap with its `length` bytes from `offset` put through the table: rows of
 * `rowBytes`, each with `pixelsPerRow` pixels of bitsPerPixel / 8 bytes, red, green and blue first.
 * The table is the texture above: 32 x 32 x 64 levels (1024 x 64), or n x n x n. Trilinear, as the
 * shader samples it, without its dither. */
static double lut_channel(const unsigned char *lut, int n, int greens, double r, double g, double b, int c)
{
	double fr = r * (n - 1), fg = g * (greens - 1), fb = b * (n - 1);
	int ir = (int) fmin(floor(fr), n - 2), ig = (int) fmin(floor(fg), greens - 2), ib = (int) fmin(floor(fb), n - 2);
	double wr = fr - ir, wg = fg - ig, wb = fb - ib, sum = 0;
	for (int k = 0; k < 8; k++) {
		int dr = k & 1, dg = (k >> 1) & 1, db = (k >> 2) & 1;
		double w = (dr ? wr : 1 - wr) * (dg ? wg : 1 - wg) * (db ? wb : 1 - wb);
		sum += w * lut[4 * ((size_t) (ig + dg) * n * n + (ir + dr) * n + ib + db) + c];
	}
	return sum;
}

JNIEXPORT jbyteArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniTranslateBitmapWithLut(JNIEnv *env, jobject self,
		jbyteArray bitmap, jint offset, jint length, jint bitsPerPixel, jint pixelsPerRow, jint rowBytes,
		jbyteArray lutArray, jint lutSize)
{
	int texels = lutSize / 4, n = (int) lround(cbrt(texels / 2.0)), greens = 2 * n, bytesPerPixel = bitsPerPixel / 8;
	if (n * n * greens != texels) {
		n = greens = (int) lround(cbrt(texels));
		if (n * n * n != texels)
			return NULL;
	}
	if (bitmap == NULL || lutArray == NULL || bytesPerPixel < 3 || rowBytes <= 0 || offset < 0
			|| (*env)->GetArrayLength(env, lutArray) < lutSize
			|| (*env)->GetArrayLength(env, bitmap) < offset + length
			|| pixelsPerRow * bytesPerPixel > rowBytes || n < 2)
		return NULL;
	jsize size = (*env)->GetArrayLength(env, bitmap);
	unsigned char *pixels = malloc(size), *lut = malloc(lutSize);
	(*env)->GetByteArrayRegion(env, bitmap, 0, size, (jbyte *) pixels);
	(*env)->GetByteArrayRegion(env, lutArray, 0, lutSize, (jbyte *) lut);
	for (int row = 0; row < length / rowBytes; row++)
		for (int x = 0; x < pixelsPerRow; x++) {
			unsigned char *p = pixels + offset + (size_t) row * rowBytes + x * bytesPerPixel;
			double r = p[0] / 255.0, g = p[1] / 255.0, b = p[2] / 255.0;
			for (int c = 0; c < 3; c++)
				p[c] = (unsigned char) lround(lut_channel(lut, n, greens, r, g, b, c));
		}
	jbyteArray result = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) pixels);
	free(pixels);
	free(lut);
	return result;
}

/* ---- profile descriptions (profilehelper.ColorProfile) --------------------------------------- */

static jstring describe(JNIEnv *env, cmsHPROFILE profile)
{
	char text[256] = "";
	if (profile == NULL)
		return NULL;
	cmsGetProfileInfoASCII(profile, cmsInfoDescription, "en", "US", text, sizeof text);
	cmsCloseProfile(profile);
	for (char *c = text; *c; c++)
		if (*c & 0x80)
			*c = '?';
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_fendador_mobiledisplaycalibration_profilehelper_ColorProfile_jniGetProfileDescriptionFromPath(JNIEnv *env, jobject self, jstring path)
{
	return describe(env, open_profile(env, path, NULL));
}

JNIEXPORT jstring JNICALL Java_com_fendador_mobiledisplaycalibration_profilehelper_ColorProfile_jniGetProfileDescriptionFromData(JNIEnv *env, jobject self, jbyteArray data)
{
	return describe(env, open_profile(env, NULL, data));
}
