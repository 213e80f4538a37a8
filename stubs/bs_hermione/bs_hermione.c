/*
 * Stand-in for the native library bs_hermione (outside code that can't be had).
 * Each native of com.evtador.bshermione.bsalgo.ImageDecoder that the app calls forwards to the
 * static method of the same name and arguments in bshermione.BsHermione, where the work is done.
 * The natives the app never calls are left out.
 */
#include <jni.h>

static jclass cls;

enum {
	M_BnH, M_setDopplerParams, M_setDrawDoppler, M_adjustColorBox, M_moveColorBox,
	M_decode, M_setADParams, M_setKYUParams, M_setBIParams, M_DicomSaveWorkItem,
	M_DicomServerInit, M_DicomServerDestroy, M_DicomServerTest, M_DicomSaveMultiInit,
	M_DicomSaveMultiAdd, M_DicomSaveMultiFinish, M_DicomSend, M_getWorkList, M_setWorkItem, M_CreateNewDicom, M_COUNT
};

#define SEND_ITEM "Lcom/obbebex/hermionedroid_s3ph1r0th/SendItem;"
static const char *names[M_COUNT][2] = {
	{"BnH", "([BIII)[B"},
	{"setDopplerParams", "(FFZZI)[I"},
	{"setDrawDoppler", "(Z)V"},
	{"adjustColorBox", "(I)[I"},
	{"moveColorBox", "(IIII)V"},
	{"decodeImageByteArrayPlasmaNew", "(ILandroid/graphics/Bitmap;I[BIIIZ[IIIZFFIZ)[B"},
	{"setADParams", "(IIFFFI)V"},
	{"setKYUParams", "(ZIIIF)V"},
	{"setBIParams", "(ZIIFF)V"},
	{"DicomSaveWorkItem", "([BLjava/lang/String;Ljava/lang/String;ZIIF)" SEND_ITEM},
	{"DicomServerInit", "(Lcom/obbebex/android/hermione/socket/DicomServerInfo;)V"},
	{"DicomServerDestroy", "()V"},
	{"DicomServerTest", "()Z"},
	{"DicomSaveMultiInit", "(Ljava/lang/String;Ljava/lang/String;FI)V"},
	{"DicomSaveMultiAdd", "([BIIIFLjava/lang/String;Ljava/lang/String;)" SEND_ITEM},
	{"DicomSaveMultiFinish", "(Ljava/lang/String;)" SEND_ITEM},
	{"DicomSend", "(Ljava/lang/String;)Z"},
	{"getWorkList", "()Ljava/util/ArrayList;"},
	{"setWorkItem", "(ILjava/lang/String;)Ljava/lang/String;"},
	{"CreateNewDicom", "(Lcom/obbebex/hermionedroid_s3ph1r0th/WorkItem;Ljava/lang/String;)Ljava/lang/String;"},
};
static jmethodID m[M_COUNT];

/* FindClass here uses the class loader of ImageDecoder, which called System.loadLibrary. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	jclass c = (*env)->FindClass(env, "bshermione/BsHermione");
	if (c == NULL)
		return JNI_ERR;
	cls = (*env)->NewGlobalRef(env, c);
	for (int i = 0; i < M_COUNT; i++) {
		m[i] = (*env)->GetStaticMethodID(env, cls, names[i][0], names[i][1]);
		if (m[i] == NULL)
			return JNI_ERR;
	}
	/* the real library was linked with OpenCV, so loading it loads OpenCV's native part */
	jmethodID load = (*env)->GetStaticMethodID(env, cls, "onLoad", "()V");
	if (load == NULL)
		return JNI_ERR;
	(*env)->CallStaticVoidMethod(env, cls, load);
	if ((*env)->ExceptionCheck(env))
		return JNI_ERR;
	return JNI_VERSION_1_6;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_evtador_bshermione_bsalgo_ImageDecoder_##name

FN(jbyteArray, BnH)(JNIEnv *env, jobject self, jbyteArray cdata, jint ocs, jint ose, jint dbgLev)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_BnH], cdata, ocs, ose, dbgLev);
}

FN(jintArray, setDopplerParams)(JNIEnv *env, jobject self, jfloat angle, jfloat prf, jboolean colar,
		jboolean invert, jint index)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_setDopplerParams], angle, prf, colar, invert, index);
}

FN(void, setDrawDoppler)(JNIEnv *env, jobject self, jboolean colar)
{
	(*env)->CallStaticVoidMethod(env, cls, m[M_setDrawDoppler], colar);
}

FN(jintArray, adjustColorBox)(JNIEnv *env, jobject self, jint w)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_adjustColorBox], w);
}

FN(void, moveColorBox)(JNIEnv *env, jobject self, jint dx, jint dy, jint img_width, jint img_height)
{
	(*env)->CallStaticVoidMethod(env, cls, m[M_moveColorBox], dx, dy, img_width, img_height);
}

FN(jbyteArray, decodeImageByteArrayPlasmaNew)(JNIEnv *env, jobject self, jint a, jobject bmp, jint ln,
		jbyteArray cdata, jint lines, jint samples, jint depthPixel, jboolean samsys, jintArray gmap,
		jint mapOffset, jint mapCeiling, jboolean gmapFlag, jfloat lgain, jfloat lceil, jint dbSize,
		jboolean dual)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_decode], a, bmp, ln, cdata, lines, samples,
			depthPixel, samsys, gmap, mapOffset, mapCeiling, gmapFlag, lgain, lceil, dbSize, dual);
}

FN(void, setADParams)(JNIEnv *env, jobject self, jint anisiter, jint plusminus, jfloat anis_T,
		jfloat anis_g, jfloat dataMax, jint slice_num)
{
	(*env)->CallStaticVoidMethod(env, cls, m[M_setADParams], anisiter, plusminus, anis_T, anis_g,
			dataMax, slice_num);
}

FN(void, setKYUParams)(JNIEnv *env, jobject self, jboolean kyParam, jint blocksize, jint frmcnt,
		jint iterations, jfloat sigma_noise)
{
	(*env)->CallStaticVoidMethod(env, cls, m[M_setKYUParams], kyParam, blocksize, frmcnt, iterations,
			sigma_noise);
}

FN(void, setBIParams)(JNIEnv *env, jobject self, jboolean biParam, jint frmcnt, jint biFactor,
		jfloat biPos, jfloat biSigma)
{
	(*env)->CallStaticVoidMethod(env, cls, m[M_setBIParams], biParam, frmcnt, biFactor, biPos, biSigma);
}

FN(jobject, DicomSaveWorkItem)(JNIEnv *env, jobject self, jbyteArray img, jstring path, jstring mac,
		jboolean cbf, jint ns, jint nl, jfloat range)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_DicomSaveWorkItem], img, path, mac, cbf, ns, nl,
			range);
}

FN(void, DicomServerInit)(JNIEnv *env, jobject self, jobject dsiin)
{
	(*env)->CallStaticVoidMethod(env, cls, m[M_DicomServerInit], dsiin);
}

FN(void, DicomServerDestroy)(JNIEnv *env, jobject self)
{
	(*env)->CallStaticVoidMethod(env, cls, m[M_DicomServerDestroy]);
}

FN(jboolean, DicomServerTest)(JNIEnv *env, jobject self)
{
	return (*env)->CallStaticBooleanMethod(env, cls, m[M_DicomServerTest]);
}

FN(void, DicomSaveMultiInit)(JNIEnv *env, jobject self, jstring path, jstring id, jfloat spcx, jint frmCnt)
{
	(*env)->CallStaticVoidMethod(env, cls, m[M_DicomSaveMultiInit], path, id, spcx, frmCnt);
}

FN(jobject, DicomSaveMultiAdd)(JNIEnv *env, jobject self, jbyteArray img, jint ns, jint nl, jint frmcnt,
		jfloat range, jstring mac, jstring path)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_DicomSaveMultiAdd], img, ns, nl, frmcnt, range,
			mac, path);
}

FN(jobject, DicomSaveMultiFinish)(JNIEnv *env, jobject self, jstring id)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_DicomSaveMultiFinish], id);
}

FN(jboolean, DicomSend)(JNIEnv *env, jobject self, jstring id)
{
	return (*env)->CallStaticBooleanMethod(env, cls, m[M_DicomSend], id);
}

FN(jobject, getWorkList)(JNIEnv *env, jobject self)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_getWorkList]);
}

FN(jstring, setWorkItem)(JNIEnv *env, jobject self, jint prio, jstring patname)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_setWorkItem], prio, patname);
}

FN(jstring, CreateNewDicom)(JNIEnv *env, jobject self, jobject wi, jstring mac)
{
	return (*env)->CallStaticObjectMethod(env, cls, m[M_CreateNewDicom], wi, mac);
}
