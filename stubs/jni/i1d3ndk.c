/*
 * Stand-in for the native library i1d3ndk of the colorimeter SDK (com.sdk.i1d3.android.fendador.I1Display),
 * which is not in the tree. It holds no product key and knows no unlock algorithm: the unlock is a licence
 * check and stays in force. The product-key getters give an empty key, and the response it computes from
 * its inputs is one that no device accepts. The colour-matching-function table is real data: the CIE 1931
 * 2 degree standard observer (x-bar, y-bar, z-bar rows of 351 values each, 380-730 nm in 1 nm steps),
 * computed with the multi-lobe piecewise-Gaussian fit of Wyman, Sloan and Shirley (JCGT 2(2), 2013).
 */
#include <jni.h>
#include <math.h>

#define CMF_SIZE 351
#define RESPONSE_SIZE 64

static jbyteArray noKey(JNIEnv *env)
{
	return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_sdk_i1d3_android_fendador_I1Display_jniGetDisplayProProductKey(JNIEnv *env, jobject self)
{
	return noKey(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_sdk_i1d3_android_fendador_I1Display_jniGetColorMunkiProductKey(JNIEnv *env, jobject self)
{
	return noKey(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_sdk_i1d3_android_fendador_I1Display_jniGetWacomProductKey(JNIEnv *env, jobject self)
{
	return noKey(env);
}

/* FNV-1a over the bytes of an array (none when it is null). */
static unsigned int mix(JNIEnv *env, jbyteArray array, unsigned int h)
{
	if (array == NULL)
		return h;
	jsize n = (*env)->GetArrayLength(env, array);
	jbyte *b = (*env)->GetByteArrayElements(env, array, NULL);
	for (jsize i = 0; i < n; i++)
		h = (h ^ (unsigned char) b[i]) * 16777619u;
	(*env)->ReleaseByteArrayElements(env, array, b, JNI_ABORT);
	return h;
}

/* The 64-byte unlock command the SDK sends (it puts the opcode in byte 0): a digest of the key and challenge. */
JNIEXPORT jbyteArray JNICALL Java_com_sdk_i1d3_android_fendador_I1Display_jniGenerateResponse(JNIEnv *env, jobject self,
		jbyteArray productKey, jbyteArray deviceKey)
{
	jbyte out[RESPONSE_SIZE] = {0};
	unsigned int h = mix(env, deviceKey, mix(env, productKey, 2166136261u));
	for (int i = 1; i < RESPONSE_SIZE; i++) {
		h = (h ^ (unsigned int) i) * 16777619u;
		out[i] = (jbyte) (h >> 24);
	}
	jbyteArray response = (*env)->NewByteArray(env, RESPONSE_SIZE);
	(*env)->SetByteArrayRegion(env, response, 0, RESPONSE_SIZE, out);
	return response;
}

/* One lobe: a Gaussian with a different width on each side of its centre. */
static double lobe(double l, double centre, double below, double above)
{
	double t = (l - centre) / (l < centre ? below : above);
	return exp(-0.5 * t * t);
}

JNIEXPORT jdoubleArray JNICALL Java_com_sdk_i1d3_android_fendador_I1Display_jniGetCMFData(JNIEnv *env, jclass type)
{
	double cmf[3 * CMF_SIZE];
	for (int i = 0; i < CMF_SIZE; i++) {
		double l = 380.0 + i;
		cmf[i] = 1.056 * lobe(l, 599.8, 37.9, 31.0) + 0.362 * lobe(l, 442.0, 16.0, 26.7)
				- 0.065 * lobe(l, 501.1, 20.4, 26.2);
		cmf[CMF_SIZE + i] = 0.821 * lobe(l, 568.8, 46.9, 40.5) + 0.286 * lobe(l, 530.9, 16.3, 31.1);
		cmf[2 * CMF_SIZE + i] = 1.217 * lobe(l, 437.0, 11.8, 36.0) + 0.681 * lobe(l, 459.0, 26.0, 13.8);
	}
	jdoubleArray data = (*env)->NewDoubleArray(env, 3 * CMF_SIZE);
	(*env)->SetDoubleArrayRegion(env, data, 0, 3 * CMF_SIZE, cmf);
	return data;
}
