/*
 * Unchecked, so callers such as EmailService can wrap checked failures without declaring them.
 */
package adapter.exceptions;

/**
 * Erro que interrompe a integracao
 */
public class AdapterErrorException extends RuntimeException {

	public AdapterErrorException(String message) {
		super(message);
	}

	public AdapterErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
