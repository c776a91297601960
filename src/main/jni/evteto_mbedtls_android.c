// Native side of com.evteto.security.ECDHContext, on mbedtls 2.28: P-256 ECDH and ECDSA,
// AES-256-CBC under the shared secret, SHA-256. Keeps one key pair and one session key.
#include <jni.h>
#include <stdlib.h>
#include <mbedtls/cipher.h>
#include <mbedtls/ctr_drbg.h>
#include <mbedtls/ecdh.h>
#include <mbedtls/ecdsa.h>
#include <mbedtls/entropy.h>
#include <mbedtls/sha256.h>

static mbedtls_entropy_context entropy;
static mbedtls_ctr_drbg_context drbg;
static mbedtls_ecp_group group;
static mbedtls_mpi privateKey;
static mbedtls_ecp_point publicKey;
static unsigned char sessionKey[32];
static int ready, haveKey, haveSession;

static void setUp(void) {
    if (ready) return;
    mbedtls_entropy_init(&entropy);
    mbedtls_ctr_drbg_init(&drbg);
    mbedtls_ctr_drbg_seed(&drbg, mbedtls_entropy_func, &entropy, NULL, 0);
    mbedtls_ecp_group_init(&group);
    mbedtls_ecp_group_load(&group, MBEDTLS_ECP_DP_SECP256R1);
    mbedtls_mpi_init(&privateKey);
    mbedtls_ecp_point_init(&publicKey);
    ready = 1;
}

static jbyteArray fail(JNIEnv *env, const char *type, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, type), message);
    return NULL;
}

static jbyteArray toJava(JNIEnv *env, const unsigned char *bytes, size_t length) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) length, (const jbyte *) bytes);
    return out;
}

// Copies a Java array into a malloc'd buffer that the caller frees.
static unsigned char *fromJava(JNIEnv *env, jbyteArray array, size_t *length) {
    *length = (size_t) (*env)->GetArrayLength(env, array);
    unsigned char *bytes = malloc(*length + 1);
    (*env)->GetByteArrayRegion(env, array, 0, (jsize) *length, (jbyte *) bytes);
    return bytes;
}

JNIEXPORT jbyteArray JNICALL Java_com_evteto_security_ECDHContext_generatePublicKey(JNIEnv *env, jobject self) {
    unsigned char point[65];
    size_t length;
    setUp();
    if (mbedtls_ecp_gen_keypair(&group, &privateKey, &publicKey, mbedtls_ctr_drbg_random, &drbg) != 0
            || mbedtls_ecp_point_write_binary(&group, &publicKey, MBEDTLS_ECP_PF_UNCOMPRESSED, &length, point, sizeof point) != 0)
        return fail(env, "java/lang/IllegalStateException", "key generation failed");
    haveKey = 1;
    return toJava(env, point, length);
}

JNIEXPORT jbyteArray JNICALL Java_com_evteto_security_ECDHContext_generateSharedSecret(JNIEnv *env, jobject self, jbyteArray otherPublic) {
    if (!haveKey) return fail(env, "java/lang/IllegalStateException", "no key pair yet");
    size_t length;
    unsigned char *bytes = fromJava(env, otherPublic, &length);
    mbedtls_ecp_point other;
    mbedtls_mpi secret;
    mbedtls_ecp_point_init(&other);
    mbedtls_mpi_init(&secret);
    int bad = mbedtls_ecp_point_read_binary(&group, &other, bytes, length) != 0
            || mbedtls_ecp_check_pubkey(&group, &other) != 0
            || mbedtls_ecdh_compute_shared(&group, &secret, &other, &privateKey, mbedtls_ctr_drbg_random, &drbg) != 0;
    if (!bad) mbedtls_mpi_write_binary(&secret, sessionKey, sizeof sessionKey);
    mbedtls_ecp_point_free(&other);
    mbedtls_mpi_free(&secret);
    free(bytes);
    if (bad) return fail(env, "java/lang/IllegalArgumentException", "peer key is not a P-256 point");
    haveSession = 1;
    return toJava(env, sessionKey, sizeof sessionKey);
}

// Encrypts with a fresh IV written in front, or decrypts taking the IV from the front.
static jbyteArray crypt(JNIEnv *env, jbyteArray input, mbedtls_operation_t operation) {
    if (!haveSession) return fail(env, "java/lang/IllegalStateException", "no session key yet");
    size_t length, written = 0;
    unsigned char *bytes = fromJava(env, input, &length);
    if (operation == MBEDTLS_DECRYPT && (length < 32 || length % 16 != 0)) {
        free(bytes);
        return fail(env, "java/lang/IllegalArgumentException", "not whole padded blocks");
    }
    unsigned char *out = malloc(length + 32);
    const unsigned char *iv = bytes, *data = bytes + 16;
    size_t dataLength = length - 16, offset = 0;
    if (operation == MBEDTLS_ENCRYPT) {
        mbedtls_ctr_drbg_random(&drbg, out, 16);
        iv = out, data = bytes, dataLength = length, offset = 16;
    }
    mbedtls_cipher_context_t cipher;
    mbedtls_cipher_init(&cipher);
    int bad = mbedtls_cipher_setup(&cipher, mbedtls_cipher_info_from_type(MBEDTLS_CIPHER_AES_256_CBC)) != 0
            || mbedtls_cipher_setkey(&cipher, sessionKey, 256, operation) != 0
            || mbedtls_cipher_set_padding_mode(&cipher, MBEDTLS_PADDING_PKCS7) != 0
            || mbedtls_cipher_crypt(&cipher, iv, 16, data, dataLength, out + offset, &written) != 0;
    mbedtls_cipher_free(&cipher);
    jbyteArray result = bad ? fail(env, "java/lang/IllegalArgumentException", "cipher failed")
            : toJava(env, out, offset + written);
    free(out);
    free(bytes);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_evteto_security_ECDHContext_encrypt(JNIEnv *env, jobject self, jbyteArray plainText) {
    return crypt(env, plainText, MBEDTLS_ENCRYPT);
}

JNIEXPORT jbyteArray JNICALL Java_com_evteto_security_ECDHContext_decrypt(JNIEnv *env, jobject self, jbyteArray cryptedText) {
    return crypt(env, cryptedText, MBEDTLS_DECRYPT);
}

JNIEXPORT jboolean JNICALL Java_com_evteto_security_ECDHContext_verifySignature(JNIEnv *env, jobject self,
        jbyteArray otherPublic, jbyteArray signature, jbyteArray hash) {
    size_t keyLength, signatureLength, hashLength;
    unsigned char *key = fromJava(env, otherPublic, &keyLength);
    unsigned char *sig = fromJava(env, signature, &signatureLength);
    unsigned char *digest = fromJava(env, hash, &hashLength);
    mbedtls_ecdsa_context ecdsa;
    mbedtls_ecdsa_init(&ecdsa);
    int valid = mbedtls_ecp_group_load(&ecdsa.grp, MBEDTLS_ECP_DP_SECP256R1) == 0
            && mbedtls_ecp_point_read_binary(&ecdsa.grp, &ecdsa.Q, key, keyLength) == 0
            && mbedtls_ecp_check_pubkey(&ecdsa.grp, &ecdsa.Q) == 0
            && mbedtls_ecdsa_read_signature(&ecdsa, digest, hashLength, sig, signatureLength) == 0;
    mbedtls_ecdsa_free(&ecdsa);
    free(key);
    free(sig);
    free(digest);
    return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_evteto_security_ECDHContext_hash(JNIEnv *env, jobject self, jbyteArray input) {
    size_t length;
    unsigned char digest[32], *bytes = fromJava(env, input, &length);
    mbedtls_sha256_ret(bytes, length, digest, 0);
    free(bytes);
    return toJava(env, digest, sizeof digest);
}

JNIEXPORT jstring JNICALL Java_com_evteto_security_ECDHContext_toReadable(JNIEnv *env, jclass type, jbyteArray input) {
    static const char digits[] = "0123456789ABCDEF";
    size_t length;
    unsigned char *bytes = fromJava(env, input, &length);
    char *hex = malloc(2 * length + 1);
    for (size_t i = 0; i < length; i++) {
        hex[2 * i] = digits[bytes[i] >> 4];
        hex[2 * i + 1] = digits[bytes[i] & 0x0F];
    }
    hex[2 * length] = 0;
    jstring result = (*env)->NewStringUTF(env, hex);
    free(hex);
    free(bytes);
    return result;
}
