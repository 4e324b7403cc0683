package adapter.criptografia;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import adapter.exceptions.AdapterErrorException;
import rotinas.adapter.config.Configuracoes;

/**
 * Descriptografa as senhas gravadas com AES (AES/ECB/PKCS5Padding, chave de 16 bytes), o mesmo que
 * o AES_ENCRYPT(senha, chave) do MariaDB grava. A chave e a chaveCriptografia do conf.properties
 */
public class CriptografiaAES {

	/**
	 * Any failure, including a null key, a key of the wrong length or bad padding, becomes
	 * AdapterErrorException; it never returns null.
	 */
	public static String descriptografar(byte[] senhaCriptografada) {
		try {
			String chave = Configuracoes.getInstance().getChaveCriptografia();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key is the UTF-8 bytes of the configured text, so its length must be 16, 24 or
			// 32 bytes.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(chave.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(cipher.doFinal(senhaCriptografada), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AdapterErrorException("Nao foi possivel descriptografar a senha.", e);
		}
	}
}
