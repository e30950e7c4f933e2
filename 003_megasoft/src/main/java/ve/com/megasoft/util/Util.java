/*
 * Static text, file and encoding helpers. Strings are encoded with DesEncrypter, and a character
 * shift is used when that fails. Tagged and lined text is edited in place: sustituirTags and
 * eliminarTags build on tagMessage, replace and eliminarLinea. Other helpers pad and word-wrap
 * text, check, copy, scan and delete files, and build GridBagConstraints from a property string.
 * Objects are serialized to Base64 and back: encode64OneLine wraps encode64, and decode64 accepts
 * either form. The only shared state is the static NEWLINE and base64 fields; every method is a
 * standalone static call.
 */
package ve.com.megasoft.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

import ve.com.megasoft.VPos;
import ve.com.megasoft.error.VPosException;

public class Util {
	/**
	 * Platform line separator, used by formatMsg, insertarLinea and obtenerLineas, so the output
	 * differs between "\n" and "\r\n" systems.
	 */
	public final static String NEWLINE = System.getProperty("line.separator");
	/**
	 * Shared codec for encode64 and decode64.
	 */
	public static Base64 base64 = new Base64();

	/**
	 * Shifts every character up by len + len/2, where len is the string length. For "abc", len is
	 * 3 and the shift is 3+1=4, giving "efg". decodeOriginal subtracts the same amount, and the
	 * length is unchanged, so the two reverse each other.
	 */
	public static String encodeOriginal(String clearValue) {
		char[] clearIn = clearValue.toCharArray();
		char[] clearOut = clearIn;
		int len = clearIn.length;
		for (int i = 0; i < len; i++) {
			clearOut[i] = (char) (clearIn[i] + (len + len / 2));
		}
		return new String(clearOut);
	}

	/**
	 * Uses DesEncrypter first. Only its four checked key, algorithm and padding exceptions switch
	 * to the character shift; any other exception propagates to the caller.
	 */
	public static String encode(String clearValue) {

		String retorno = "";
		try {
			DesEncrypter seguridad = new DesEncrypter();
			retorno = seguridad.encrypt(clearValue);
		} catch (InvalidKeyException e) {
			retorno = Util.encodeOriginal(clearValue);
		} catch (InvalidKeySpecException e) {
			retorno = Util.encodeOriginal(clearValue);
		} catch (NoSuchAlgorithmException e) {
			retorno = Util.encodeOriginal(clearValue);
		} catch (NoSuchPaddingException e) {
			retorno = Util.encodeOriginal(clearValue);
		}
		return retorno;
	}

	public static String decodeOriginal(String cripValue) {
		char[] clearIn = cripValue.toCharArray();
		char[] clearOut = clearIn;
		int len = clearIn.length;
		for (int i = 0; i < len; i++) {
			clearOut[i] = (char) (clearIn[i] - (len + len / 2));
		}
		return new String(clearOut);
	}

	/**
	 * Mirrors encode: a DesEncrypter key, algorithm or padding failure falls back to
	 * decodeOriginal, so a value must be decoded by the same path that encoded it.
	 */
	public static String decode(String cripValue) {

		String retorno = "";
		try {
			DesEncrypter seguridad = new DesEncrypter();
			retorno = seguridad.decrypt(cripValue);
		} catch (InvalidKeyException e) {
			retorno = Util.decodeOriginal(cripValue);
		} catch (InvalidKeySpecException e) {
			retorno = Util.decodeOriginal(cripValue);
		} catch (NoSuchAlgorithmException e) {
			retorno = Util.decodeOriginal(cripValue);
		} catch (NoSuchPaddingException e) {
			retorno = Util.decodeOriginal(cripValue);
		}
		return retorno;
	}

	/**
	 * Returns the text between the first opening tag and the closing tag that follows it, or ""
	 * when either is missing. For "<A>x</A>" and tag "A", begin is 0 and end is 4, giving "x".
	 */
	public static String tagMessage(String record, String tag) {

		String tagOpen = "<" + tag + ">";
		int begin = record.indexOf(tagOpen);
		int end = record.indexOf("</" + tag + ">", begin + 1);

		if (begin >= 0 && end >= 0) {
			return record.substring(begin + tagOpen.length(), end);
		}

		return "";
	}

	/**
	 * Deletes whole nokTag blocks, content included, then strips only the okTag markers and keeps
	 * their content.
	 */
	public static String sustituirTags(String fuente, String okTag,
			String nokTag) {
		String retorno = fuente;
		String contenidoTag = tagMessage(retorno, nokTag);
		// The loop stops as soon as tagMessage returns "". An empty or absent first nokTag block
		// therefore ends removal.
		while (!contenidoTag.equals("")) {
			retorno = replace(retorno, "<" + nokTag + ">" + contenidoTag
					+ "</" + nokTag + ">", "");
			contenidoTag = tagMessage(retorno, nokTag);
		}
		retorno = replace(retorno, "<" + okTag + ">", "");
		retorno = replace(retorno, "</" + okTag + ">", "");
		return retorno;
	}

	/**
	 * Like sustituirTags, but it removes the entire line of each nokTag opening marker rather than
	 * just the tagged block.
	 */
	public static String eliminarTags(String fuente, String okTag, String nokTag) {
		String retorno = fuente;
		// Each eliminarLinea call removes the matched marker, so the loop always shrinks the text
		// and terminates.
		while ((retorno.indexOf("<" + nokTag + ">")) >= 0) {
			retorno = eliminarLinea(retorno, "<" + nokTag + ">");
		}
		retorno = replace(retorno, "<" + okTag + ">", "");
		retorno = replace(retorno, "</" + okTag + ">", "");
		return retorno;
	}

	/**
	 * Left-pads with spaces up to len, for example "ab" with len 5 gives "   ab". Longer input
	 * comes back unchanged, because repeat returns "" for a zero or negative count.
	 */
	public static String stringFormat(String origen, int len) {
		String destino = "";

		int fill = len - origen.length();

		destino = Util.repeat(' ', fill) + origen;

		return destino;

	}

	/**
	 * Right-pads the same way, for example "ab" with len 5 gives "ab   "; it never truncates.
	 */
	public static String stringFormatRight(String origen, int len) {

		String destino = "";

		int fill = len - origen.length();

		destino = origen + Util.repeat(' ', fill);

		return destino;

	}

	public static String repeat(char c, int n) {
		if (n <= 0) {
			return "";
		}

		StringBuffer s = new StringBuffer(n);
		for (int i = 0; i < n; i++) {
			s.append(c);
		}

		return s.toString();
	}

	/**
	 * Replaces non-overlapping matches scanning left to right, so "aaa" with "aa" replaced by "b"
	 * becomes "ba". A null origen returns "".
	 */
	public static String replace(String origen, String patron, String reemplazo) {
		String cadenaRemplazo = "";
		if (origen != null) {
			int len = patron.length();
			StringBuffer sb = new StringBuffer();
			int found = -1;
			int inicio = 0;

			while ((found = origen.indexOf(patron, inicio)) != -1) {
				sb.append(origen.substring(inicio, found));
				sb.append(reemplazo);
				// Resumes after the whole match, so text inserted by reemplazo is never rescanned.
				inicio = found + (len);
			}
			sb.append(origen.substring(inicio));

			cadenaRemplazo = sb.toString();
		}
		return cadenaRemplazo;
	}

	/**
	 * Removes some accent and punctuation marks and maps accented vowels and Ñ/ñ to plain letters.
	 * Each replace call takes the previous result, except the first, which starts from reporte.
	 */
	public static String printFiscal(String reporte) {
		String retorno = reporte;

		String caracterBorrarA = "´";
		String caracterBorrarB = "¿";
		String caracterBorrarC = "Ñ";
		String caracterReemplazoC = "N";
		String caracterBorrarD = "ñ";
		String caracterReemplazoD = "n";
		String caracterBorrarE = "`";
		String caracterBorrarF = "¨";
		String caracterBorrarG = "á";
		String caracterReemplazoG = "a";
		String caracterBorrarH = "é";
		String caracterReemplazoH = "e";
		String caracterBorrarI = "í";
		String caracterReemplazoI = "i";
		String caracterBorrarJ = "ó";
		String caracterReemplazoJ = "o";
		String caracterBorrarK = "ú";
		String caracterReemplazoK = "u";

		String caracterBorrarL = "Á";
		String caracterRemplazoL = "A";
		String caracterBorrarM = "É";
		String caracterRemplazoM = "E";
		String caracterBorrarN = "Í";
		String caracterRemplazoN = "I";
		String caracterBorrarO = "Ó";
		String caracterRemplazoO = "O";
		String caracterBorrarP = "Ú";
		String caracterRemplazoP = "U";
		String caracterBorrarQ = "à";
		String caracterReemplazoQ = "a";
		String caracterBorrarR = "è";
		String caracterReemplazoR = "e";
		String caracterBorrarS = "ì";
		String caracterReemplazoS = "i";
		String caracterBorrarT = "ò";
		String caracterReemplazoT = "o";
		String caracterBorrarU = "ù";
		String caracterReemplazoU = "u";
		String caracterAEliminar = "\t";
		String cuatroEspacios = "   ";

		retorno = Util.replace(reporte, caracterBorrarA, "");
		retorno = Util.replace(retorno, caracterBorrarB, "");
		retorno = Util.replace(retorno, caracterBorrarC, caracterReemplazoC);
		retorno = Util.replace(retorno, caracterBorrarD, caracterReemplazoD);
		retorno = Util.replace(retorno, caracterBorrarE, "");
		retorno = Util.replace(retorno, caracterBorrarF, "");
		retorno = Util.replace(retorno, caracterBorrarG, caracterReemplazoG);
		retorno = Util.replace(retorno, caracterBorrarH, caracterReemplazoH);
		retorno = Util.replace(retorno, caracterBorrarI, caracterReemplazoI);
		retorno = Util.replace(retorno, caracterBorrarJ, caracterReemplazoJ);
		retorno = Util.replace(retorno, caracterBorrarK, caracterReemplazoK);

		retorno = Util.replace(retorno, caracterBorrarL, caracterRemplazoL);
		retorno = Util.replace(retorno, caracterBorrarM, caracterRemplazoM);
		retorno = Util.replace(retorno, caracterBorrarN, caracterRemplazoN);
		retorno = Util.replace(retorno, caracterBorrarO, caracterRemplazoO);
		retorno = Util.replace(retorno, caracterBorrarP, caracterRemplazoP);
		retorno = Util.replace(retorno, caracterBorrarQ, caracterReemplazoQ);
		retorno = Util.replace(retorno, caracterBorrarR, caracterReemplazoR);
		retorno = Util.replace(retorno, caracterBorrarS, caracterReemplazoS);
		retorno = Util.replace(retorno, caracterBorrarT, caracterReemplazoT);
		retorno = Util.replace(retorno, caracterBorrarU, caracterReemplazoU);
		// Tabs become the cuatroEspacios string of spaces.
		retorno = Util.replace(retorno, caracterAEliminar, cuatroEspacios);

		return retorno;
	}

	/**
	 * Any ParseException yields the current date and time instead of an error, so callers cannot
	 * tell bad input from "now".
	 */
	public static Date stringToDate(String sDate, String formato) {

		SimpleDateFormat df = new SimpleDateFormat(formato);
		java.util.Date date;
		try {
			date = df.parse(sDate);
		} catch (ParseException e) {
			date = new java.util.Date();
		}

		return date;
	}

	/**
	 * Writes record without adding a line break; append chooses between extending and overwriting
	 * the file. Any IOException while opening or writing is rethrown as a VPosException carrying
	 * the caller's error text. A failure on close is only printed.
	 */
	public static void writeFile(String nameFile, boolean append,
			String record, String error) throws VPosException {

		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(nameFile, append));
			out.write(record);

		} catch (IOException e) {
			throw new VPosException(error);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reports whether the file can be opened for reading, not merely whether the path exists. A
	 * directory or unreadable file yields false.
	 */
	public static boolean existeArchivo(String file) {
		BufferedReader in = null;
		boolean existe = true;
		try {
			in = new BufferedReader(new FileReader(file));
		} catch (IOException e) {
			existe = false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return existe;
	}

	/**
	 * Returns true only when the file exists and was modified strictly after time. Equal
	 * timestamps and any exception give false.
	 */
	public static boolean compareFileDate(String root, Calendar time) {

		try {
			if (!existeArchivo(root)) {
				return false;
			}

			File aux = getFile(root);
			if (aux.lastModified() <= time.getTimeInMillis()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

	}

	public static File getFile(String root) {

		File file = new File(root);

		return file;

	}

	/**
	 * Word-wraps origen into lines of at most maximo characters, as long as no single word exceeds
	 * maximo. Each token gets a trailing space, and the current line is flushed before a word that
	 * would overflow it. With align 'R', each line is left-padded by half the free space. For
	 * example, with maximo 10 and line "abc " (length 4), stringFormat pads to (10-4)/2+4 = 7.
	 */
	public static String formatMsg(String origen, String separador, int maximo,
			char align) {
		String texto = "";
		String palabra = "";
		String tmp = "";

		StringTokenizer itemsMsg = new StringTokenizer(origen, separador);
		while (itemsMsg.hasMoreElements()) {
			palabra = itemsMsg.nextToken() + " ";

			if ((tmp.length() + palabra.length() > maximo)) {

				texto = texto
						+ ((align == 'R') ? stringFormat(tmp,
								(maximo - tmp.length()) / 2 + tmp.length())
								: tmp) + NEWLINE;
				tmp = "";
			}

			tmp = tmp + palabra;
		}

		// Flushes the last partial line; every line, including this one, ends with NEWLINE.
		texto = texto
				+ ((align == 'R') ? stringFormat(tmp,
						(maximo - tmp.length()) / 2 + tmp.length()) : tmp)
				+ NEWLINE;

		return texto;
	}

	/**
	 * Treats the string as an amount in cents and inserts a decimal point before the last two
	 * digits. For example, "12345" becomes 123.45 and "50" becomes ".50", which is 0.5. "0", "-1"
	 * and one-character values are parsed as they are.
	 */
	public static Double formatMonto(String monto) {
		String montoTxn = monto;

		if (!monto.equals("0") && monto.length() > 1 && !monto.equals("-1")) {
			int len = monto.length();
			montoTxn = monto.substring(0, len - 2) + "." + monto.substring(len
					- 2);
		}
		return new Double(montoTxn);
	}

	/**
	 * Creates the directory and any missing parents. An empty path is skipped, and a path that
	 * cannot be created raises VPosException("OB").
	 */
	public static void evaluarPath(String path2) throws VPosException {
		if (!path2.equals("")) {

			boolean success = (new File(path2)).exists();
			if (!success) {
				success = (new File(path2)).mkdirs();
				if (!success) {
					throw new VPosException("OB");
				}
			}
		}
	}

	/**
	 * Removes from the character before the first match up to, but not including, the next '\n'.
	 * For "a\n<N>b\nc" with pattern "<N>", inicio is 2 and fin is 6, giving "a" + "\nc" = "a\nc".
	 * With no later '\n', everything from that point is dropped.
	 */
	public static String eliminarLinea(String fuente, String patron) {
		String retorno = fuente;
		int inicio, fin;
		if ((inicio = fuente.indexOf(patron)) >= 0) {
			fin = fuente.indexOf('\n', inicio);
			retorno = fuente.substring(0, Math.max(inicio - 1, 0))
					+ (fin >= 0 ? fuente.substring(fin) : "");
		}
		return retorno;
	}

	/**
	 * Removes from the character before patronInicio through the end of patronFin. Nothing changes
	 * if patronInicio is absent or at index 0, or if patronFin does not follow it.
	 */
	public static String eliminarLinea(String fuente, String patronInicio,
			String patronFin) {
		String retorno = fuente;
		int inicio, fin;
		if ((inicio = fuente.indexOf(patronInicio)) > 0) {
			fin = fuente.indexOf(patronFin, inicio);
			if (fin >= 0)
				retorno = fuente.substring(0, inicio - 1)
						+ fuente.substring(fin + patronFin.length());
		}
		return retorno;
	}

	/**
	 * Appends two NEWLINEs and linea after the end of the line containing patron, which must not
	 * be at index 0. The '\n' that ended that line is consumed, so the following text comes right
	 * after linea.
	 */
	public static String insertarLinea(String fuente, String patron,
			String linea) {
		String retorno = fuente;
		int inicio, fin;
		if ((inicio = fuente.indexOf(patron)) > 0) {
			fin = fuente.indexOf('\n', inicio);
			if (fin < 0)
				fin = fuente.length();
			retorno = fuente.substring(0, fin) + NEWLINE + NEWLINE + linea
					+ (fin < fuente.length() ? fuente.substring(fin + 1) : "");
		}
		return retorno;
	}

	/**
	 * Loads "key|value" lines into txn, splitting at the first '|'. A line without '|', or
	 * starting with it, becomes a key with empty content. Later duplicate keys overwrite earlier
	 * ones, and read errors are ignored, leaving the entries already loaded.
	 */
	public static void initArchivo(String archivo, Map txn) {

		if (existeArchivo(archivo)) {
			BufferedReader in = null;

			try {
				in = new BufferedReader(new FileReader(archivo));
				String registro;
				while ((registro = in.readLine()) != null) {
					String key, contenido;
					int index = registro.indexOf('|');
					if (index > 0) {
						key = registro.substring(0, index);
						contenido = registro.substring(index + 1);
					} else {
						key = registro;
						contenido = "";
					}
					txn.put(key, contenido);
				}

			} catch (FileNotFoundException e) {
				e.getMessage();
			} catch (IOException e) {
				e.getMessage();
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.getMessage();
				}
			}
		}
	}

	/**
	 * Parses comma-separated name=value pairs, for example "gridx=1,gridy=0,weightx=1.0". Every
	 * token must contain '=', and unknown names are ignored. Both weights default to 0.0 unless
	 * given.
	 */
	public static GridBagConstraints setGridContraints(String parametros,
			int anchor, Insets insets) {
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		if (insets != null)
			gbc.insets = insets;

		gbc.anchor = anchor;

		StringTokenizer stParm = new StringTokenizer(parametros, ",");

		while (stParm.hasMoreElements()) {
			String tmp = stParm.nextToken();
			int pos = tmp.indexOf('=');
			String propiedad = tmp.substring(0, pos);
			String valor = tmp.substring(pos + 1);

			if (propiedad.equals("gridx"))
				gbc.gridx = Integer.parseInt(valor);
			else if (propiedad.equals("gridy"))
				gbc.gridy = Integer.parseInt(valor);
			else if (propiedad.equals("ipadx"))
				gbc.ipadx = Integer.parseInt(valor);
			else if (propiedad.equals("ipady"))
				gbc.ipady = Integer.parseInt(valor);
			else if (propiedad.equals("gridwidth"))
				gbc.gridwidth = Integer.parseInt(valor);
			else if (propiedad.equals("gridheight"))
				gbc.gridheight = Integer.parseInt(valor);
			else if (propiedad.equals("fill"))
				gbc.fill = Integer.parseInt(valor);

			if (propiedad.equals("weightx"))
				gbc.weightx = Double.parseDouble(valor);
			if (propiedad.equals("weighty"))
				gbc.weighty = Double.parseDouble(valor);
		}

		return gbc;
	}

	/**
	 * Copies character by character through FileReader and FileWriter, overwriting the
	 * destination. Errors are ignored, so a failed copy can leave a partial or missing file.
	 */
	public static void copiarArchivo(String archivoOrigen, String archivoDestino) {
		File inputFile = new File(archivoOrigen);
		File outputFile = new File(archivoDestino);
		FileReader in = null;
		FileWriter out = null;
		int c;

		try {
			in = new FileReader(inputFile);
			out = new FileWriter(outputFile);

			while ((c = in.read()) != -1)
				out.write(c);

		} catch (FileNotFoundException e) {
			e.getMessage();
		} catch (IOException e) {
			e.getMessage();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.getMessage();
			}
		}

	}

	/**
	 * Returns the last line read while the reader reports ready, or "" for an empty or missing
	 * file.
	 */
	public static String getLastLineOfFile(String fileName) {
		File file = new File(fileName);
		InputStreamReader streamReader = null;
		BufferedReader br = null;
		String line = "";

		try {

			streamReader = new InputStreamReader(new FileInputStream(file));
			br = new BufferedReader(streamReader);
			line = new String();
			while (br.ready()) {
				line = br.readLine();
			}

		} catch (FileNotFoundException e) {
			e.getMessage();
		} catch (IOException e) {
			e.getMessage();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.getMessage();
			}
		}

		return line;
	}

	/**
	 * Deletes every regular file directly in directorio whose name contains base; subdirectories
	 * are left alone. Delete results are not checked, and a missing directory does nothing.
	 */
	public static void eliminarArchivos(String directorio, String base)
			throws VPosException {
		File dir = new File(directorio);
		if (dir.exists()) {
			String info[] = dir.list();
			for (int i = 0; i < info.length; i++) {
				if (info[i].indexOf(base) >= 0) {
					File next = new File(directorio.concat(File.separator)
							.concat(info[i]));
					if (next.isFile()) {
						next.delete();
					}
				}
			}

		}
	}

	/**
	 * Scans newest first and returns the path of the first file containing patron but not
	 * exclusion, or "" if none matches. An empty exclusion rejects every file, because indexOf("")
	 * is 0.
	 */
	public static String buscarNombreArchivo(String directorio, String patron,
			String exclusion) {
		String nombreArchivo = "";
		boolean existeArchivo = false;
		int index = 0;

		File dir = new File(directorio);
		if (dir.exists()) {
			File archivos[] = Util.lastDateFile(directorio);
			while (index < archivos.length && !existeArchivo) {
				if (archivos[index].getPath().indexOf(patron) >= 0
						&& archivos[index].getPath().indexOf(exclusion) < 0) {
					nombreArchivo = archivos[index].getPath();
					existeArchivo = true;
				}
				index++;
			}
		}
		return nombreArchivo;

	}

	/**
	 * Sorts newest first by comparing o2 to o1; directorio must be an existing, listable
	 * directory.
	 */
	public static File[] lastDateFile(String directorio) {
		File inboxDir = new File(directorio);
		File[] files = inboxDir.listFiles();
		Arrays.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {
				return new Long(((File) o2).lastModified())
						.compareTo(new Long(((File) o1).lastModified()));
			}
		});
		return files;
	}

	/**
	 * Prefixes the text with its line count. Text of up to 16 characters is returned as "1" plus
	 * the text. Longer text is wrapped at 16 and its lines joined with character code 28. For
	 * example, "uno dos tres cuatro cinco" becomes "2uno dos tres " + (char)28 + "cuatro cinco ".
	 */
	public static String obtenerLineas(String textoConf) {
		int cantidad = 1;
		String texto = textoConf;

		if (texto.length() > 16) {
			texto = formatMsg(texto, " ", 16, 'L');
			StringTokenizer lineas = new StringTokenizer(texto, Util.NEWLINE);
			int index = 0;
			int len = lineas.countTokens();

			cantidad = len;

			if (len > 1) {
				texto = "";
				while (lineas.hasMoreTokens()) {
					index++;
					texto += lineas.nextToken()
							+ ((index == len) ? "" : (char) 28);
				}
			}
		}
		return cantidad + texto;
	}

	/**
	 * An interruption ends the wait early and is not reported to the caller.
	 */
	public static void sleep(int tiempoEspera) {
		try {
			Thread.sleep(tiempoEspera);
		} catch (InterruptedException ex) {
			ex.getMessage();
		}
	}

	/**
	 * Uses Java serialization, then Base64 through the shared codec. An IOException is logged and
	 * rethrown as VPosException("AP").
	 */
	public static String encode64(Serializable object) throws VPosException {
		VPos.logVPos.logMessage("util.encode64-inicio:" + object, "util", "encode64", 3);
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(object);
			objectOutputStream.close();

			String result = new String(base64.encode(byteArrayOutputStream.toByteArray()));
			VPos.logVPos.logMessage("util.encode64-fin:" + result, "util", "encode64", 3);
			return result;
		} catch (IOException e) {
			VPos.logVPos.logError("util.encode64-error:", "util", "encode64", 3, e);
			e.printStackTrace();
			throw new VPosException("AP");
		}

	}

	/**
	 * Joins the encoded lines, appending "<SALTO/>" after each one, including the last, so the
	 * result holds no line breaks.
	 */
	public static String encode64OneLine(Serializable object) throws VPosException {
		VPos.logVPos.logMessage("util.encode64OneLine-inicio:" + object, "util", "encode64OneLine", 3);
		String response = encode64(object);
		StringReader sr = new StringReader(response);
		BufferedReader br = new BufferedReader(sr);

		StringBuffer resultado = new StringBuffer(response.length());
		String linea;

		try {
			while ((linea = br.readLine()) != null) {
				resultado.append(linea);
				resultado.append("<SALTO/>");
			}
		} catch (IOException e) {
			VPos.logVPos.logError("util.encode64OneLine-error:", "util", "encode64OneLine", 3, e);
			throw new VPosException("AP");
		}
		VPos.logVPos.logMessage("util.encode64OneLine-fin:" + resultado, "util", "encode64OneLine", 3);
		return resultado.toString();
	}

	public static Object decode64(String encodeString) throws VPosException {
		VPos.logVPos.logMessage("util.decode64-inicio:" + encodeString, "util", "decode64", 3);
		try {
			// Turns encode64OneLine markers back into newlines, so both encoded forms decode the
			// same way.
			encodeString = encodeString.replaceAll("<SALTO/>", "\n");
			VPos.logVPos.logMessage("util.decode64-cambiado:" + encodeString, "util", "decode64", 3);
			byte[] data = base64.decode(encodeString);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			Object o = ois.readObject();

			ois.close();
			VPos.logVPos.logMessage("util.decode64-fin:" + o, "util", "decode64", 3);
			return o;
		} catch (IOException e) {
			VPos.logVPos.logError("util.decode64-error:", "util", "decode64", 3, e);
			e.printStackTrace();
			throw new VPosException("AQ");
		} catch (ClassNotFoundException e) {
			VPos.logVPos.logError("util.decode64-error:", "util", "decode64", 3, e);
			e.printStackTrace();
			throw new VPosException("AQ");
		}
	}
	
	/**
	 * Parses text as hexadecimal and returns its binary digits, left-padded to at least 8. For
	 * example, "A" gives "1010", padded to "00001010". Longer values keep their length without
	 * leading zeros, so "1FF" gives nine digits.
	 */
	public static String toBitString(String text) {
		BigInteger bi = new BigInteger(text, 16);
		String result = bi.toString(2);
		while (result.length() < 8) {
			result = "0" + result;
		}
		return result;
	}

}
