/* Stand-in for the native cocos2d-x game (libgame.so): every native the Java layer declares logs
   "<method> <arguments>" with android.util.Log.i under the tag "game"; the getters return the game's settings. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

/* sig: one letter per argument, s = jstring, i = jint, b = jboolean */
static void say(JNIEnv *e, const char *name, const char *sig, ...) {
	char *buf;
	size_t n;
	FILE *f = open_memstream(&buf, &n);
	va_list ap;
	va_start(ap, sig);
	fputs(name, f);
	for (; *sig; sig++) {
		if (*sig == 's') {
			jstring s = va_arg(ap, jstring);
			const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
			fprintf(f, " %s", c ? c : "null");
			if (c) (*e)->ReleaseStringUTFChars(e, s, c);
		} else {
			int v = va_arg(ap, int);
			if (*sig == 'b') fprintf(f, " %s", v ? "true" : "false");
			else fprintf(f, " %d", v);
		}
	}
	va_end(ap);
	fclose(f);
	jclass log = (*e)->FindClass(e, "android/util/Log");
	if (log) (*e)->CallStaticIntMethod(e, log, (*e)->GetStaticMethodID(e, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
		(*e)->NewStringUTF(e, "game"), (*e)->NewStringUTF(e, buf));
	free(buf);
}

#define J(t, k, n) JNIEXPORT t JNICALL Java_jp_ixdaro_Slash_1of_1the_1Dragoon_##k##_##n
#define V(k, n) J(void, k, n)(JNIEnv *e, jclass c) { say(e, #n, ""); }
#define S(k, n) J(void, k, n)(JNIEnv *e, jclass c, jstring a) { say(e, #n, "s", a); }
#define I(k, n) J(void, k, n)(JNIEnv *e, jclass c, jint a) { say(e, #n, "i", a); }
#define B(k, n) J(void, k, n)(JNIEnv *e, jclass c, jboolean a) { say(e, #n, "b", a); }
#define S3(k, n) J(void, k, n)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d) { say(e, #n, "sss", a, b, d); }
#define G(n, v) J(jstring, SlashOfDragoon, n)(JNIEnv *e, jclass c) { say(e, #n, ""); return (*e)->NewStringUTF(e, v); }

G(getMetapsUserId, "YOUR_METAPS_USER_ID")
G(getMetapsAppId, "YOUR_METAPS_APP_ID")
G(getMetapsAppKey, "YOUR_METAPS_APP_KEY")
G(getMyUserId, "10001")
J(jint, SlashOfDragoon, getMetapsSdkMode)(JNIEnv *e, jclass c) { say(e, "getMetapsSdkMode", ""); return 0; }
J(jboolean, SlashOfDragoon, getBuildDebugFlag)(JNIEnv *e, jclass c) { say(e, "getBuildDebugFlag", ""); return JNI_FALSE; }

S(SlashOfDragoon, setAPID)
V(SlashOfDragoon, resumeBackgroundMusic)
V(SlashOfDragoon, notifyApplicationDidBecomeActive)
V(SlashOfDragoon, notifyPowerKeyLongPress)
V(SlashOfDragoon, callBackMetapsAppFinish)
B(SlashOfDragoon, callBackMetapsInitialized)
V(SlashOfDragoon, callBackErrorShowFullScreen)
V(SlashOfDragoon, callBackCancelFbLogin)
S(SlashOfDragoon, callBackFailFbLogin)
S3(SlashOfDragoon, callBackSuccessFbLogin)
V(SlashOfDragoon, callBackFailRequestProducts)
S(SlashOfDragoon, callBackSuccessRequestProducts)
V(SlashOfDragoon, callBackFailPayProduct)
I(SlashOfDragoon, callBackSuccessPayProduct)
S(SlashOfDragoon, callBackFeildConnection)
S(SlashOfDragoon, callBackSuccessConnection)
V(SlashOfDragoon, callBackSuccessPostWall)
S(SlashOfDragoon, callBackFailPostWall)
V(SlashOfDragoon, callBackSuccessSendRequest)
S(SlashOfDragoon, callBackFailSendRequest)
V(SlashOfDragoon, callBackCancelSendRequest)
I(SlashOfDragoon, callBackConsumeFinished)
I(SlashOfDragoon, callBackMaintenancePayProduct)
V(SlashOfDragoon, callBackBrowserClose)
S(SlashOfDragoon, callBackBrowserLinkAction)
B(SlashOfDragoon, callBackDownloadImage)
V(SlashOfDragoon, callBackShowRewardCompleted)
S3(SlashOfDragoon, callBackSuccessGplusLogin)
S(SlashOfDragoon, callBackFailGplusLogin)
V(SlashOfDragoon, callBackCancelGplusLogin)
V(SlashOfDragoon, callBackSuccessGplusSendRequest)
S(SlashOfDragoon, callBackFailGplusSendRequest)
V(SlashOfDragoon, callBackCancelGplsSendRequest)

J(void, GooglePlusManager, updateGooglePlusToken__Ljava_lang_String_2)(JNIEnv *e, jclass c, jstring a) { say(e, "updateGooglePlusToken", "s", a); }
V(GooglePlusManager, callBackCancelPostInteractive)
V(GooglePlusManager, callBackSuccessPostInteractive)
S(GooglePlusManager, callBackfailPostInteractive)
V(GooglePlusManager, callBackGooglePlayServicesSignInSucceeded)
V(GooglePlusManager, callBackGooglePlayServicesSignInFailed)
