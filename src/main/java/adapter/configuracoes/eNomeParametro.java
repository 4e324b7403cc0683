package adapter.configuracoes;

/**
 * Nomes dos parametros de execucao de uma rotina (TB_ParametroExecucaoRotina.NomeParametro)
 */
public enum eNomeParametro {
	/**
	 * Tests write these names verbatim into NomeParametro, so spelling must match exactly.
	 */
	STATUS_INTEGRACAO_SAP, DATA_PAGAMENTO_INICIO, DATA_PAGAMENTO_FIM, NUMERO_DOCUMENTO, NUMERO_BOLETO, ID_FORMA_COBRANCA, ID_CLIENTE, ID_FATURA
}
