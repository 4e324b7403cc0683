/*
 * Integration test that calls data methods directly against the test databases after limpa resets
 * them. It checks the SAP payment control round trip by document number (absent, insert, update),
 * then the execution control status update and the requesting user lookup joined from the gateway
 * database.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static rotinas.adapter.Ambiente.controle;
import static rotinas.adapter.Ambiente.limpa;
import static rotinas.adapter.Ambiente.sql;

import adapter.configuracoes.eStatusControle;

import java.util.Map;

import org.junit.jupiter.api.Test;

import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.FinanceiroDao;
import rotinas.adapter.dao.RotinasDao;

/** Chamadas de dados publicas que a rotina nao faz */
class DaoIT {

	@Test
	void controleDePagamentoSapEControleDeExecucao() throws Exception {
		limpa();
		FinanceiroDao financeiroDao = new FinanceiroDao();
		// An unknown document reads as null before any insert.
		assertNull(financeiroDao.findControlePagamentoByDocumentoSap("77"));
		financeiroDao.insertControlePagamentoSAP("77", 10.5);
		assertEquals(10.5, financeiroDao.findControlePagamentoByDocumentoSap("77"));
		financeiroDao.updateControlePagamentoSAP("77", 25.0);
		assertEquals(25.0, financeiroDao.findControlePagamentoByDocumentoSap("77"));

		long controle = controle();
		// Links the control to a user row and a file name, so that findUsuarioSolicitacao has rows
		// to join.
		sql("INSERT INTO adapter_gateway.TB_Usuario VALUES (3, 'Ana', 'ana@localhost')",
				"UPDATE adapter_rotinas.TB_ControleExecucaoRotina SET IDUsuario = 3, NomeArquivo = 'pagamentos.csv' WHERE IDControleExecucaoRotina = " + controle);
		RotinasDao rotinasDao = new RotinasDao();
		rotinasDao.updateStatusControle(controle, eStatusControle.EM_EXECUCAO);
		assertEquals("EM_EXECUCAO", rotinasDao.findControleExecucaoRotina(controle).get("Status"));
		// The gateway database name comes from configuration and is passed in, not fixed in the
		// DAO.
		Map<String, Object> usuario = rotinasDao.findUsuarioSolicitacao(Configuracoes.getInstance().getBancoGateway(), controle);
		assertEquals("3 Ana ana@localhost pagamentos.csv",
				usuario.get("IDUsuario") + " " + usuario.get("NomeUsuario") + " " + usuario.get("EmailUsuario") + " " + usuario.get("NomeArquivo"));
	}
}
