#include <jni.h>
JNIEXPORT jbyteArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetEncryptionKey(JNIEnv *env, jobject self)
{ return (*env)->NewByteArray(env, 16); }
