package adapter.exceptions;

/**
 * Aviso da integracao: resposta nao aceita do SAP
 */
public class AdapterWarnException extends RuntimeException {

	/**
	 * Unchecked, so callers need no throws clause.
	 */
	public AdapterWarnException(String message) {
		super(message);
	}
}
