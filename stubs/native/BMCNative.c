/*
 * Stand-in for the native library BMCNative (the BMC fiscal printer's driver) and the printer behind it,
 * for the JNI methods com.bravedex.printer.bmc.BMCCamel declares. Same printer as the tfhka.Tfhka
 * stand-in: the printer on a port is the file <port>.txt in the folder named by the system property
 * printer.dir (default: the working directory); each accepted command is added there as a line.
 * A port opens when its name is COM followed by digits and its file can be opened. Known commands:
 * "800 <text>" (at most 40 characters) and "810". Results: nonzero when done, zero on error.
 * Built by stubs/pom.xml with gcc into stubs/target/native/libBMCNative.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define ANCHO 40

static FILE *salida = NULL;

static int puertoValido(const char *p)
{
	if (strncmp(p, "COM", 3) != 0 || p[3] == '\0')
		return 0;
	for (p += 3; *p; p++)
		if (*p < '0' || *p > '9')
			return 0;
	return 1;
}

JNIEXPORT jlong JNICALL Java_com_bravedex_printer_bmc_BMCCamel_CloseFpctrl(JNIEnv *env, jobject obj)
{
	if (salida == NULL)
		return 0;
	fclose(salida);
	salida = NULL;
	return 1;
}

JNIEXPORT jlong JNICALL Java_com_bravedex_printer_bmc_BMCCamel_OpenFpctrl(JNIEnv *env, jobject obj, jstring puerto)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring carpeta = (jstring) (*env)->CallStaticObjectMethod(env, sys, getProperty,
			(*env)->NewStringUTF(env, "printer.dir"), (*env)->NewStringUTF(env, "."));
	const char *dir = (*env)->GetStringUTFChars(env, carpeta, NULL);
	const char *p = (*env)->GetStringUTFChars(env, puerto, NULL);
	char ruta[4096];

	Java_com_bravedex_printer_bmc_BMCCamel_CloseFpctrl(env, obj);
	if (puertoValido(p))
	{
		snprintf(ruta, sizeof ruta, "%s/%s.txt", dir, p);
		salida = fopen(ruta, "a");
	}
	(*env)->ReleaseStringUTFChars(env, puerto, p);
	(*env)->ReleaseStringUTFChars(env, carpeta, dir);
	return salida != NULL;
}

JNIEXPORT jlong JNICALL Java_com_bravedex_printer_bmc_BMCCamel_SendCmd(JNIEnv *env, jobject obj,
		jlong status, jlong error, jstring contenido)
{
	const char *cmd = (*env)->GetStringUTFChars(env, contenido, NULL);
	const char *espacio = strchr(cmd, ' ');
	size_t largo = espacio ? (size_t) (espacio - cmd) : strlen(cmd);
	int conocido = largo == 3 && (strncmp(cmd, "800", 3) == 0 || strncmp(cmd, "810", 3) == 0);
	int caracteres = 0;
	jlong result = 0;

	/* cuenta caracteres, no bytes, del texto tras el codigo */
	for (const char *c = espacio ? espacio + 1 : ""; *c; c++)
		if ((*c & 0xC0) != 0x80)
			caracteres++;
	if (salida != NULL && conocido && caracteres <= ANCHO && fprintf(salida, "%s\n", cmd) > 0)
		result = fflush(salida) == 0;
	(*env)->ReleaseStringUTFChars(env, contenido, cmd);
	return result;
}
