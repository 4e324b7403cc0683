/*
 * Unchecked exception whose constructor always takes a cause.
 */
package rotinas.adapter.exception;

/**
 * Erro da rotina
 */
public class ErrorException extends RuntimeException {

	public ErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
