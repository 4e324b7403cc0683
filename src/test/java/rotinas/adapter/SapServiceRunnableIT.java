/*
 * Integration tests of how each fatura becomes a payment sent to the SAP test server: payment
 * method fields, client code, branch and date settings, renegotiation, faturas without notes,
 * partial payments, carne faturas and SAP answers. Each test resets the data with limpa, loads SAP
 * documents as Tipo:DocEntry:saldo, inserts faturas and notes, runs the jar and compares JSON
 * fields of the last payment per fatura along with the status triple.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import rotinas.adapter.dao.FinanceiroDao;

/** A integracao de cada fatura com o SAP (stand-in), pela rotina iniciada pelo jar */
class SapServiceRunnableIT {

	/**
	 * opt turns a missing field into the text null, which some of the expected strings rely on.
	 */
	private static String campos(JSONObject json, String... nomes) {
		StringBuilder valores = new StringBuilder();
		for (String nome : nomes) {
			valores.append(valores.length() > 0 ? " " : "").append(json.opt(nome));
		}
		return valores.toString();
	}

	/** Tipo:DocEntry=ValorDocumento de cada nota que compoe o pagamento */
	private static String notas(JSONObject pagamento) {
		StringBuilder notas = new StringBuilder();
		JSONArray lista = pagamento.getJSONArray("NotasCompoemPagamento");
		for (int i = 0; i < lista.length(); i++) {
			JSONObject nota = lista.getJSONObject(i);
			notas.append(i > 0 ? " " : "").append(nota.get("Tipo") + ":" + nota.get("DocEntry") + "=" + nota.get("ValorDocumento"));
		}
		return notas.toString();
	}

	@Test
	void pagamentoPorMetodoDePagamento() throws Exception {
		limpa();
		// One SAP document of 150 per fatura, matching the note id id * 10 + 1 created in the loop
		// below.
		sap("LCM:11:150", "LCM:21:150", "LCM:31:150", "LCM:41:150", "LCM:51:150", "LCM:61:150", "LCM:71:150");
		fatura(1, 10, "LOJA", 1, "150");
		fatura(2, 10, "LOJA", 2, "150");
		fatura(3, 10, "LOJA", 3, "150");
		// Fatura 4 takes forma 5 and fatura 5 takes forma 4; the checks expect a card for 4 and a
		// check for 5.
		fatura(4, 10, "LOJA", 5, "150");
		fatura(5, 10, "LOJA", 4, "150");
		fatura(6, 10, "RETORNO", null, "150");
		fatura(7, 10, "RENEGOCIACAO", null, "150");
		for (int id = 1; id <= 7; id++) {
			nota(id, id * 10 + 1, "150", "2026-06-01");
		}
		// Fatura 3 gets authorization, TID and brand for a card; fatura 4 gets a company card
		// brand and no TID.
		sql("UPDATE TB_Fatura SET CodigoAutorizacaoCartao = 'AUT3', TIDCartao = 'TID3', IDBandeiraCartao = 1 WHERE IDFatura = 3",
				"UPDATE TB_Fatura SET CodigoAutorizacaoCartao = 'AUT4', IDBandeiraCartaoEmpresa = 1 WHERE IDFatura = 4");

		rotina(controle("STATUS_INTEGRACAO_SAP", "N"));

		for (int id = 1; id <= 7; id++) {
			assertEquals("SS1", status(id), "fatura " + id);
		}
		// With no CARDCODE setting, the client code is expected as C plus client id 10, and note
		// values keep two decimals.
		assertEquals("C10 7 2026-07-05 2026-07-10 BOL PL LCM:11=150.00", campos(pagamento(1), "CardCode", "Filial", "DataPagamento", "DataVencimento",
				"FormaPagamento", "Acao") + " " + notas(pagamento(1)));
		// Forma 1 fills the cash pair, while the transfer pair reads null and 0; forma 2 below
		// gives the reverse.
		assertEquals("1.01.01 150.00 null 0", campos(pagamento(1), "CashAccount", "CashSum", "TransferAccount", "TransferSum"));
		assertEquals("1.01.01 150.00 null 0", campos(pagamento(2), "TransferAccount", "TransferSum", "CashAccount", "CashSum"));
		JSONObject credito = pagamento(3).getJSONArray("PaymentCreditCards").getJSONObject(0);
		assertEquals("VISA-C 1.01.01 AUT3 TID3 150.00", campos(credito, "CreditCard", "CreditAcct", "CreditCardNumber", "VoucherNum", "CreditSum"));
		assertEquals("MASTER-D", pagamento(4).getJSONArray("PaymentCreditCards").getJSONObject(0).get("CreditCard"));
		JSONObject cheque = pagamento(5).getJSONArray("PaymentChecks").getJSONObject(0);
		assertEquals("1.01.01 150.00 2026-07-05", campos(cheque, "CheckAccount", "CheckSum", "DueDate"));
		// RETORNO and RENEGOCIACAO have no forma de pagamento; they go as transfers with Acao PR
		// and R.
		assertEquals("PR 1.01.01 150.00", campos(pagamento(6), "Acao", "TransferAccount", "TransferSum"));
		assertEquals("R 1.01.01 150.00", campos(pagamento(7), "Acao", "TransferAccount", "TransferSum"));
		/** Nenhuma receita do boleto, documento e cliente */
		assertNull(new FinanceiroDao().findCodigoSapContaFinanceiraPagamento("B1", "D1", "11"));
	}

	@Test
	void clienteFilialEDatasPelasConfiguracoes() throws Exception {
		limpa();
		sap("LCM:11:150", "NFS:21:150", "LCM:31:150");
		// The comercial setting switches the client code to CPF or CNPJ; the others fix the branch
		// at 9, add a day for formas de cobranca 3 and 1, and make the due date equal the payment
		// date.
		sql("INSERT INTO adapter_comercial.TB_Configuracoes VALUES ('CARDCODE_DOCUMENTO_INTEGRACAO_CLIENTES_SAP', '1')",
				"INSERT INTO TB_Configuracoes VALUES ('IDFILIAL_FIXO_INTEGRACAO_PAGAMENTO_SAP', '9'), "
						+ "('IDS_FORMA_COBRANCA_SOMA_UM_DIA_DATA_PAGAMENTO_INTEGRACAO_PAGAMENTO_SAP', '3,1'), "
						+ "('DATA_VENCIMENTO_IGUAL_DATA_PAGAMENTO_INTEGRACAO_PAGAMENTO_SAP', '1')");
		/** Cliente com CPF */
		fatura(1, 11, "LOJA", 1, "150");
		nota(1, 11, "150", "2026-06-01");
		/** Cliente com CNPJ; nota emitida depois do pagamento */
		fatura(2, 12, "LOJA", 1, "150");
		nota(2, 21, "150", "2026-07-20");
		/** Cliente sem CPF nem CNPJ */
		fatura(3);

		rotina(controle("STATUS_INTEGRACAO_SAP", "N"));

		// Fatura 1 has forma de cobranca 1, which is listed, so 2026-07-05 becomes 2026-07-06 for
		// all three dates.
		assertEquals("C00012345678901 9 2026-07-06 2026-07-06 2026-07-06", campos(pagamento(1), "CardCode", "Filial", "DataPagamento",
				"DataLancamento", "DataVencimento"));
		// Fatura 2's note, issued 2026-07-20 after the payment, moves all three dates to its issue
		// date.
		assertEquals("C12345678000199 2026-07-20 2026-07-20 2026-07-20 NFS:21=150.00", campos(pagamento(2), "CardCode", "DataPagamento",
				"DataLancamento", "DataVencimento") + " " + notas(pagamento(2)));
		// Fatura 3's client has neither CPF nor CNPJ, so nothing is sent and the fatura ends EN1
		// with an e-mail.
		assertNull(pagamento(3));
		assertEquals("SS1 SS1 EN1", status(1) + " " + status(2) + " " + status(3));
		assertTrue(emails().stream().anyMatch(e -> e.contains("nao possui CPF nem CNPJ")));
	}

	@Test
	void faturaDeNegociacao() throws Exception {
		limpa();
		sap("LCM:11:100", "NFS:12:50");
		fatura(1, 10, "LOJA", 1, "150");
		/** Notas da fatura antiga, 9 */
		nota(9, 11, "100", "2026-06-01");
		nota(9, 12, "50", "2026-07-02");
		sql("UPDATE TB_Fatura SET IsNegociacao = 1 WHERE IDFatura = 1",
				"INSERT INTO TB_FaturaParcelamento (IDFatura, IDFaturaAntiga, IDItemNotaAntiga, NumeroParcela, QtdeParcela, Juros, Multa, ValorDesconto) "
						+ "VALUES (1, 9, 11, 2, 3, 5, 2, 3)");

		rotina(-1, 1);

		assertEquals("SS1", status(1));
		// Multa 2 plus juros 5 give 7.0, the discount 3 goes through as is, and installment 2 of 3
		// is written in the remarks.
		assertEquals("2 3 Parcela 2 de 3 7.0 3.0 LCM:11=100.00 NFS:12=50.00", campos(pagamento(1), "NumeroParcela", "TotalParcelas", "JournalRemarks",
				"MultaJurosNegociacao", "DescontoNegociacao") + " " + notas(pagamento(1)));
	}

	@Test
	void faturaSemNotasUsaOFaturamento() throws Exception {
		limpa();
		sap("LCM:51:100");
		fatura(1, 10, "LOJA", 1, "100");
		// Item 999 has no TB_Nota row, so the payment is expected to point at this row's document
		// 51.
		sql("INSERT INTO TB_FaturamentoMes (IDFaturamentoMes, IDFatura, IDItemNota, IDDocumentoSap, IDFormaCobranca, Valor, Desconto, "
				+ "DataGeracaoFaturamento) VALUES (5, 1, 999, '51', 1, 120, 20, '2026-06-15')");

		rotina(-1, 1);

		assertEquals("SS1", status(1));
		assertEquals("LCM:51=100.00", notas(pagamento(1)));
	}

	@Test
	void pagamentoParcial() throws Exception {
		limpa();
		// Three open documents of 50; note 14 also exists but is listed as closed and must not be
		// paid.
		sap("LCM:11:50", "LCM:12:50", "LCM:13:50");
		fatura(1, 10, "PARCIAL", 2, "90");
		nota(1, 11, "50", "2026-06-01");
		nota(1, 12, "50", "2026-06-01");
		nota(1, 13, "50", "2026-06-01");
		/** Nota ja fechada no SAP */
		nota(1, 14, "30", "2026-06-01");
		sql("INSERT INTO TB_NotaFechadaSAP (DocEntry) VALUES ('14')");

		rotina(-1, 1);

		assertEquals("SS1", status(1));
		// 90 is split over the three open notes: 30.06 + 29.97 + 29.97 = 90.00, with the extra
		// cent on the first.
		assertEquals("90.0 LCM:11=30.06 LCM:12=29.97 LCM:13=29.97", pagamento(1).get("TransferSum") + " " + notas(pagamento(1)));

		/** Ultimo pagamento parcial: fecha as notas com o saldo do SAP */
		sql("UPDATE TB_Fatura SET ValorPago = 150 WHERE IDFatura = 1",
				"INSERT INTO TB_PagamentoReceita (IDReceita, DataPagamento, ValorPago) VALUES (1, '2026-07-20', 60)");

		// The new receipt of 60 brings ValorPago to 150, so each note gets its remaining SAP
		// balance: 50 - 30.06 = 19.94 and 50 - 29.97 = 20.03.
		rotina(-1, 1);

		assertEquals("SS2", status(1));
		assertEquals("60.0 LCM:11=19.94 LCM:12=20.03 LCM:13=20.03", pagamento(1).get("TransferSum") + " " + notas(pagamento(1)));
		assertTrue(Ambiente.sap.saldos.values().stream().allMatch(saldo -> saldo.signum() == 0));
	}

	@Test
	void faturaDeCarne() throws Exception {
		limpa();
		sap("ADC:9001:150");
		fatura(1);
		// The carne code is stored with a trailing space and must still match CF1; the faturamento
		// row starts as S.
		sql("UPDATE TB_Fatura SET codfat = 'CF1' WHERE IDFatura = 1", "UPDATE TB_FaturamentoMes SET IsIntegrado = 'S' WHERE IDFaturamentoMes = 11",
				"INSERT INTO TB_FaturaCarneSAP (Codfat, DocEntry) VALUES ('CF1 ', '9001')");

		rotina(-1, 1);

		assertEquals("SS1", status(1));
		assertEquals("ADC:9001=150.00", notas(pagamento(1)));
		assertEquals(0, Ambiente.sap.saldos.get("ADC:9001").signum());
		// The run must set that faturamento row back to N.
		assertEquals("N", valor("SELECT IsIntegrado FROM TB_FaturamentoMes WHERE IDFaturamentoMes = 11"));
	}

	@Test
	void respostasDaValidacaoEDoPagamento() throws Exception {
		limpa();
		// Documents 11 and 51 are already at zero, 31 holds less than 150 and 41 holds enough.
		sap("LCM:11:0", "LCM:31:10", "LCM:41:300", "LCM:51:0");
		/** Documentos ja liquidados no SAP; o pagamento da 5 ja foi integrado */
		fatura(1);
		fatura(5);
		sql("UPDATE TB_Fatura SET IsPagamentoIntegrado = 'E' WHERE IDFatura = 5", "UPDATE TB_PagamentoReceita SET IsPagamentoIntegrado = 'S' WHERE IDReceita = 5");
		/** Documento que o SAP nao conhece */
		fatura(2);
		/** Pagamento maior que o saldo: o SAP recusa */
		fatura(3);
		fatura(4);

		rotina(controle("STATUS_INTEGRACAO_SAP", "N,E"));

		// 1 and 5 still end SS1; 2 fails on an unknown document and 3 on a balance below 150.
		assertEquals("SS1 EN1 EN1 SS1 SS1", status(1) + " " + status(2) + " " + status(3) + " " + status(4) + " " + status(5));
		assertEquals(2, Ambiente.sap.pagamentos.size());
		assertTrue(emails().stream().anyMatch(e -> e.startsWith("[Adapter-SAP] ERRO no envio de Pagamentos ao SAP")
				&& e.contains("Nota com erro: 11") && e.contains("Nota com erro: 21") && e.contains("Valor maior que o saldo do documento LCM:31")));

		/** O mesmo pagamento de novo: o SAP ja o tem na Stage */
		sql("UPDATE TB_Fatura SET IsPagamentoIntegrado = 'E' WHERE IDFatura = 4", "UPDATE TB_PagamentoReceita SET IsPagamentoIntegrado = 'N' WHERE IDReceita = 4");

		// After its flags are reset, fatura 4 is sent again; SAP already holds that payment, so
		// the fatura ends S with a second log and LCM:41 stays at 300 - 150 = 150.
		rotina(-1, 4);

		assertEquals("SS2", status(4));
		assertEquals(0, new BigDecimal("150").compareTo(Ambiente.sap.saldos.get("LCM:41")));
	}
}
