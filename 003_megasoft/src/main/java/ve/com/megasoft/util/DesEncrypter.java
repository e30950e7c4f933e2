package ve.com.megasoft.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Cifra con DES los datos de tarjeta que Util.encode/decode guardan en los archivos de control.
 * El texto cifrado va en Base64, en una sola linea y sin '<', para caber dentro de los tags.
 */
public class DesEncrypter {

	/**
	 * La clave, de 8 caracteres: [control] clave de vposconf.ini, que Sistema lee. Sin ella, el
	 * constructor lanza InvalidKeyException.
	 */
	public static String clave = "";

	private Cipher ecipher;
	private Cipher dcipher;

	/**
	 * Util.encode/decode pasan a su cifrado anterior si alguna de estas excepciones ocurre.
	 */
	public DesEncrypter() throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException {
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(clave.getBytes(StandardCharsets.US_ASCII)));
		ecipher = Cipher.getInstance("DES");
		dcipher = Cipher.getInstance("DES");
		ecipher.init(Cipher.ENCRYPT_MODE, key);
		dcipher.init(Cipher.DECRYPT_MODE, key);
	}

	public String encrypt(String str) {
		try {
			return Base64.encodeBase64String(ecipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			// Cannot happen when encrypting with padding.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Text that encrypt did not produce throws IllegalArgumentException.
	 */
	public String decrypt(String str) {
		try {
			return new String(dcipher.doFinal(Base64.decodeBase64(str)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
