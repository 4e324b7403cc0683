package adapter.configuracoes;

/**
 * Status do controle de execucao de uma rotina (TB_ControleExecucaoRotina.Status)
 */
public enum eStatusControle {
	/**
	 * The Status column holds the constant name, e.g. EM_EXECUCAO.
	 */
	EM_EXECUCAO, FINALIZADO, ERRO
}
