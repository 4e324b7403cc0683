/*
 * End-to-end tests that start the jar as a separate process, with a control id or with -1 and a
 * fatura id, then check the control row, the SAP test server and the GreenMail inbox.
 * Ambiente.status gives three characters per fatura: the fatura flag, the lowest receipt flag and
 * the count of log rows.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rotinas.adapter.Ambiente.controle;
import static rotinas.adapter.Ambiente.emails;
import static rotinas.adapter.Ambiente.fatura;
import static rotinas.adapter.Ambiente.limpa;
import static rotinas.adapter.Ambiente.nota;
import static rotinas.adapter.Ambiente.pagamento;
import static rotinas.adapter.Ambiente.rotina;
import static rotinas.adapter.Ambiente.sap;
import static rotinas.adapter.Ambiente.sql;
import static rotinas.adapter.Ambiente.status;
import static rotinas.adapter.Ambiente.valor;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A rotina iniciada pelo jar, como o agendador */
class IntegracaoSapPagamentoMainIT {

	/**
	 * Gives Status plus 1 when a PID was recorded and the start is not after the end, so
	 * FINALIZADO 1 means a complete run.
	 */
	private static String controleFinalizado(long controle) throws Exception {
		return valor("SELECT CONCAT(`Status`, ' ', PID > 0 AND DataInicio <= DataFim) FROM adapter_rotinas.TB_ControleExecucaoRotina "
				+ "WHERE IDControleExecucaoRotina = " + controle);
	}

	@Test
	void integraAsFaturasDosParametrosDoControle() throws Exception {
		limpa();
		sap("LCM:11:100", "NFS:12:50", "LCM:41:150");
		fatura(1, 10, "LOJA", 1, "150");
		nota(1, 11, "100", "2026-06-01");
		nota(1, 12, "50", "2026-07-02");
		/** Documento que o SAP nao conhece: erro */
		fatura(2);
		fatura(3);
		/** Pagas fora do periodo */
		fatura(4);
		fatura(5, 11, "LOJA", 1, "150");
		nota(5, 51, "150", "2026-06-01");
		sql("UPDATE TB_Fatura SET IsPagamentoIntegrado = 'E' WHERE IDFatura = 2", "UPDATE TB_Fatura SET IsPagamentoIntegrado = 'S' WHERE IDFatura = 3",
				"UPDATE TB_Fatura SET DataPagamento = '2026-08-01' WHERE IDFatura IN (4, 5)");

		// Selects faturas flagged N or E and paid in July 2026, with dates written day-month-year;
		// faturas 4 and 5 were moved to August.
		long controle = controle("STATUS_INTEGRACAO_SAP", "N,E", "DATA_PAGAMENTO_INICIO", "01-07-2026", "DATA_PAGAMENTO_FIM", "31-07-2026");
		rotina(controle);

		assertEquals("FINALIZADO 1", controleFinalizado(controle));
		// 1 integrates; 2 is retried and fails again on note 21, which SAP does not know; 3 is S
		// so it is not picked; 4 and 5 are outside the period.
		assertEquals("SS1 EN1 SN0 NN0 NN0", status(1) + " " + status(2) + " " + status(3) + " " + status(4) + " " + status(5));
		assertEquals(1, Ambiente.sap.pagamentos.size());
		List<String> emails = emails();
		// Ambiente.emails lists one entry per recipient copy, so this counts copies, not distinct
		// messages.
		assertEquals(4, emails.size());
		assertTrue(emails.stream().anyMatch(e -> e.startsWith("[Adapter-SAP] Relatorio de envio de Pagamentos ao SAP") && e.contains(">1</td>")));
		assertTrue(emails.stream().anyMatch(e -> e.startsWith("[Adapter-SAP] ERRO no envio de Pagamentos ao SAP") && e.contains("Nota com erro: 21")));

		// Every filter parameter narrows this run to fatura 4 alone; fatura 5 belongs to client 11
		// and stays NN0.
		controle = controle("STATUS_INTEGRACAO_SAP", "N", "NUMERO_DOCUMENTO", "D4", "NUMERO_BOLETO", "B4", "ID_FORMA_COBRANCA", "1", "ID_CLIENTE", "10",
				"ID_FATURA", "4");
		rotina(controle);

		assertEquals("FINALIZADO 1", controleFinalizado(controle));
		assertEquals("SS1 NN0", status(4) + " " + status(5));
	}

	@Test
	void integraUmaFaturaQualquerQueSejaOStatus() throws Exception {
		limpa();
		sap("LCM:11:150");
		fatura(1);
		sql("UPDATE TB_Fatura SET IsPagamentoIntegrado = 'S' WHERE IDFatura = 1");

		// -1 plus a fatura id runs that one fatura without a control, even though it is already S.
		rotina(-1, 1);

		assertNotNull(pagamento(1));
		assertEquals("SS1", status(1));
		assertEquals(0, Ambiente.sap.saldos.get("LCM:11").signum());
	}

	@Test
	void falhaDaExecucaoTerminaEmErroComRelatorio() throws Exception {
		limpa();
		// Switching INTEGRA_PAGAMENTO_SAP off must end the run in ERRO with a report e-mail.
		sql("UPDATE TB_Configuracoes SET ValorConfiguracao = '0' WHERE ChaveConfiguracao = 'INTEGRA_PAGAMENTO_SAP'");
		long controle = controle("STATUS_INTEGRACAO_SAP", "N");

		rotina(controle);

		assertEquals("ERRO 1", controleFinalizado(controle));
		List<String> emails = emails();
		assertEquals(2, emails.size());
		assertTrue(emails.get(0).startsWith("[Adapter-SAP] ERRO no envio de Pagamento ao SAP [financeiro@localhost, sap@localhost]"));
		assertTrue(emails.get(0).contains("Integracao de Pagamentos esta desabilitado."));

		limpa();
		// With no integration server row, the run fails on the missing server data.
		sql("TRUNCATE adapter.TB_ServidorIntegracaoSap");
		controle = controle("STATUS_INTEGRACAO_SAP", "N");

		rotina(controle);

		assertEquals("ERRO 1", controleFinalizado(controle));
		assertTrue(emails().get(0).contains("Dados do servidor de integracao nao encontrados."));
	}
}
