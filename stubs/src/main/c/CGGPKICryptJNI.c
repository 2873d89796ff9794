/*
 * Stand-in for the native card library libCGGPKICryptJNI (not to be had here). Each native method
 * of com.miterio.crypto.CGGPKICryptJNI that a component calls is forwarded, with the calling
 * object first, to the static method of the same name on com.miterio.stub.CGGPKICryptStub, which
 * does the work; its answer is returned as it is.
 */
#include <jni.h>

#define STUB "com/miterio/stub/CGGPKICryptStub"
#define S "Ljava/lang/String;"
#define B "[B"

#define JNI(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_miterio_crypto_CGGPKICryptJNI_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

/* The stand-in's static method; NULL with a Java exception pending when it is missing. */
static jmethodID stub(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, STUB);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define CALL(Kind, name, sig, ...) \
    jclass c; \
    jmethodID m = stub(env, &c, name, "(Ljava/lang/Object;" sig); \
    return m ? (*env)->CallStatic##Kind##Method(env, c, m, self, ##__VA_ARGS__) : 0

JNI(void, Release) { jclass c; jmethodID m = stub(env, &c, "Release", "(Ljava/lang/Object;)V"); if (m) (*env)->CallStaticVoidMethod(env, c, m, self); }
JNI(jint, DetectCard, jstring a) { CALL(Int, "DetectCard", S ")I", a); }
JNI(jint, DetectCardRemove, jstring a) { CALL(Int, "DetectCardRemove", S ")I", a); }
JNI(jint, DetectToken, jstring a) { CALL(Int, "DetectToken", S ")I", a); }
JNI(jint, DetectTokenRemove, jstring a) { CALL(Int, "DetectTokenRemove", S ")I", a); }
JNI(jstring, GPKI_1SignData, jstring a, jbyteArray b, jint c1, jint d) { CALL(Object, "GPKI_SignData", S B "II)" S, a, b, c1, d); }
JNI(jstring, GPKI_1Base64Encode, jbyteArray a) { CALL(Object, "GPKI_Base64Encode", B ")" S, a); }
JNI(jbyteArray, GPKI_1Base64Decode, jstring a) { CALL(Object, "GPKI_Base64Decode", S ")" B, a); }
JNI(jstring, GPKI_1RSAEncryptByCert, jstring a, jbyteArray b, jlong c1) { CALL(Object, "GPKI_RSAEncryptByCert", S B "J)" S, a, b, c1); }
JNI(jbyteArray, GPKI_1RSADecrypt, jstring a, jstring b, jlong c1) { CALL(Object, "GPKI_RSADecrypt", S S "J)" B, a, b, c1); }
JNI(jint, GPKI_1SignInit, jstring a, jlong b) { CALL(Int, "GPKI_SignInit", S "J)I", a, b); }
JNI(jint, GPKI_1SignInitLogin, jstring a, jlong b) { CALL(Int, "GPKI_SignInitLogin", S "J)I", a, b); }
JNI(jint, GPKI_1SignFinal, jlong a) { CALL(Int, "GPKI_SignFinal", "J)I", a); }
JNI(jobjectArray, GPKI_1EnumCerts, jint a) { CALL(Object, "GPKI_EnumCerts", "I)[" S, a); }
JNI(jstring, GPKI_1EnumCertsToString, jint a) { CALL(Object, "GPKI_EnumCertsToString", "I)" S, a); }
JNI(jint, GPKI_1GetSlotCount) { CALL(Int, "GPKI_GetSlotCount", ")I"); }
JNI(jint, GPKI_1VerifyPIN, jstring a, jint b) { CALL(Int, "GPKI_VerifyPIN", S "I)I", a, b); }
JNI(jint, GPKI_1ChangePIN, jstring a, jstring b, jint c1) { CALL(Int, "GPKI_ChangePIN", S S "I)I", a, b, c1); }
JNI(jint, GPKI_1SetReaderSlot, jint a, jint b) { CALL(Int, "GPKI_SetReaderSlot", "II)I", a, b); }
JNI(jstring, GPKI_1GetSerialNumber) { CALL(Object, "GPKI_GetSerialNumber", ")" S); }
JNI(jint, GPKI_1GetCertType, jstring a, jint b) { CALL(Int, "GPKI_GetCertType", S "I)I", a, b); }
JNI(jstring, GPKI_1GetTailOfCitizenID, jstring a, jint b) { CALL(Object, "GPKI_GetTailOfCitizenID", S "I)" S, a, b); }
JNI(jstring, GPKI_1CertGetSubjectDirectoryAttrs, jstring a, jstring b, jint c1) { CALL(Object, "GPKI_CertGetSubjectDirectoryAttrs", S S "I)" S, a, b, c1); }
JNI(jint, GPKI_1Decrypt2File, jstring a, jstring b, jstring c1, jint d, jint e) { CALL(Int, "GPKI_Decrypt2File", S S S "II)I", a, b, c1, d, e); }
JNI(jbyteArray, GPKI_1DecryptEx, jstring a, jstring b, jint c1, jint d) { CALL(Object, "GPKI_DecryptEx", S S "II)" B, a, b, c1, d); }
JNI(jstring, GPKI_1EncryptByCert, jstring a, jbyteArray b, jint c1) { CALL(Object, "GPKI_EncryptByCert", S B "I)" S, a, b, c1); }
JNI(jstring, GPKI_1PureSign, jstring a, jbyteArray b, jint c1, jint d) { CALL(Object, "GPKI_PureSign", S B "II)" S, a, b, c1, d); }
JNI(jstring, GPKI_1GetCertTypeOID, jstring a, jint b) { CALL(Object, "GPKI_GetCertTypeOID", S "I)" S, a, b); }
JNI(jstring, GPKI_1GetEntityOID, jstring a, jint b) { CALL(Object, "GPKI_GetEntityOID", S "I)" S, a, b); }
JNI(jstring, GPKI_1GetOrganizationID, jstring a, jint b) { CALL(Object, "GPKI_GetOrganizationID", S "I)" S, a, b); }
JNI(jstring, GPKI_1GetCardHolderRank, jstring a, jint b) { CALL(Object, "GPKI_GetCardHolderRank", S "I)" S, a, b); }
JNI(jstring, GPKI_1SignDataUpdate, jbyteArray a, jint b, jint c1) { CALL(Object, "GPKI_SignDataUpdate", B "II)" S, a, b, c1); }
JNI(jint, GPKI_1DetectCard, jint a) { CALL(Int, "GPKI_DetectCard", "I)I", a); }
JNI(jstring, GPKI_1GetCachedCert) { CALL(Object, "GPKI_GetCachedCert", ")" S); }
JNI(jstring, CertGetPublicKey, jstring a, jint b) { CALL(Object, "CertGetPublicKey", S "I)" S, a, b); }
JNI(jstring, CertGetIssuer, jstring a, jint b) { CALL(Object, "CertGetIssuer", S "I)" S, a, b); }
JNI(jstring, CertGetNotAfter, jstring a, jint b) { CALL(Object, "CertGetNotAfter", S "I)" S, a, b); }
JNI(jstring, CertGetNotBefore, jstring a, jint b) { CALL(Object, "CertGetNotBefore", S "I)" S, a, b); }
JNI(jstring, CertGetSubject, jstring a, jint b) { CALL(Object, "CertGetSubject", S "I)" S, a, b); }
JNI(jstring, CertGetVersion, jstring a, jint b) { CALL(Object, "CertGetVersion", S "I)" S, a, b); }
JNI(jstring, CertGetSerialNumber, jstring a, jint b) { CALL(Object, "CertGetSerialNumber", S "I)" S, a, b); }
JNI(jstring, CryptCertGetSignatureAlgorithm, jstring a, jint b) { CALL(Object, "CryptCertGetSignatureAlgorithm", S "I)" S, a, b); }
JNI(jstring, CryptSignatureGetAlgorithm, jstring a, jint b, jint c1) { CALL(Object, "CryptSignatureGetAlgorithm", S "II)" S, a, b, c1); }
JNI(jstring, CryptCertGetExtension, jstring a, jint b) { CALL(Object, "CryptCertGetExtension", S "I)" S, a, b); }
JNI(jint, SetPKCS11Path, jstring a) { CALL(Int, "SetPKCS11Path", S ")I", a); }
JNI(jobjectArray, GPKI_1GetReaderList, jint a) { CALL(Object, "GPKI_GetReaderList", "I)[" S, a); }
JNI(jstring, GPKI_1ReadFile, jstring a, jint b) { CALL(Object, "GPKI_ReadFile", S "I)" S, a, b); }
JNI(jobjectArray, GetReaderList) { CALL(Object, "GetReaderList", ")[" S); }
JNI(jint, CGCrypto_1CheckFlag, jstring a, jstring b, jstring c1, jstring d) { CALL(Int, "CGCrypto_CheckFlag", S S S S ")I", a, b, c1, d); }
JNI(jstring, GetServerAuth) { CALL(Object, "GetServerAuth", ")" S); }
