/*
 * jni-upcean-ip: native half of cn.melrinex.decoder.dcdUPCEAN, the barcode decoder behind the
 * camera scanner. The decoding itself is handed to zbar (Debian's libzbar-dev), reading EAN-13
 * (UPC-A as EAN-13), EAN-8 and UPC-E from an 8-bit greyscale image (fourcc Y800: the Y plane of
 * an NV21 preview frame).
 * decoderUPCEANNew makes a zbar image scanner and returns it as the decoder handle;
 * decoderUPCEANProcess writes the digits of the first GTIN read into gtin (ASCII) and returns
 * their count, 0 when no barcode was read; dcdUPCEANFree frees the scanner.
 */
#include <stdint.h>
#include <string.h>
#include <zbar.h>
#include "cn_melrinex_decoder_dcdUPCEAN.h"

JNIEXPORT jlong JNICALL Java_cn_melrinex_decoder_dcdUPCEAN_decoderUPCEANNew(JNIEnv *env, jobject obj)
{
	zbar_image_scanner_t *scanner = zbar_image_scanner_create();
	zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 0);
	zbar_image_scanner_set_config(scanner, ZBAR_EAN13, ZBAR_CFG_ENABLE, 1);
	zbar_image_scanner_set_config(scanner, ZBAR_EAN8, ZBAR_CFG_ENABLE, 1);
	zbar_image_scanner_set_config(scanner, ZBAR_UPCE, ZBAR_CFG_ENABLE, 1);
	return (jlong) (intptr_t) scanner;
}

JNIEXPORT jint JNICALL Java_cn_melrinex_decoder_dcdUPCEAN_decoderUPCEANProcess(JNIEnv *env, jobject obj,
		jobject context, jlong decoder, jbyteArray data, jint w, jint h, jbyteArray gtin)
{
	zbar_image_scanner_t *scanner = (zbar_image_scanner_t *) (intptr_t) decoder;
	zbar_image_t *image = zbar_image_create();
	jbyte *y = (*env)->GetByteArrayElements(env, data, NULL);
	jint n = 0;

	zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
	zbar_image_set_size(image, w, h);
	zbar_image_set_data(image, y, (unsigned long) w * h, NULL);
	if (zbar_scan_image(scanner, image) > 0) {
		const zbar_symbol_t *sym = zbar_image_first_symbol(image);
		const char *digits = zbar_symbol_get_data(sym);
		n = strlen(digits);
		(*env)->SetByteArrayRegion(env, gtin, 0, n, (const jbyte *) digits);
	}
	zbar_image_destroy(image);
	(*env)->ReleaseByteArrayElements(env, data, y, JNI_ABORT);
	return n;
}

JNIEXPORT void JNICALL Java_cn_melrinex_decoder_dcdUPCEAN_dcdUPCEANFree(JNIEnv *env, jobject obj, jlong decoder)
{
	zbar_image_scanner_destroy((zbar_image_scanner_t *) (intptr_t) decoder);
}
