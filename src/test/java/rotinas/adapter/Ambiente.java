package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;

import rotinas.adapter.config.Configuracoes;
import sap.ServidorIntegracaoSap;

/**
 * Ambiente dos testes: os bancos do schema (dados de base.sql), o SMTP (GreenMail) do conf.properties,
 * o stand-in do servidor de integracao do SAP e a rotina iniciada pelo jar
 */
class Ambiente {

	/**
	 * The tests run the packaged jar, so it must be built before they run.
	 */
	static final String JAR = new File("target/integracao-sap-pagamento.jar").getAbsolutePath();
	static final GreenMail EMAIL = new GreenMail(ServerSetupTest.SMTP);
	static ServidorIntegracaoSap sap;

	static {
		/** Configuracoes le o conf.properties da pasta do jar */
		System.setProperty("java.class.path", JAR);
		// Started once per JVM and never stopped, so tests share it and limpa purges it.
		EMAIL.start();
	}

	/** Bancos so com os dados de base.sql, sem e-mails recebidos */
	static void limpa() throws Exception {
		List<String> tabelas = new ArrayList<>();
		// Truncates every table in every adapter* schema, so each bank starts empty before
		// base.sql.
		try (Connection con = conexao(); ResultSet rs = con.createStatement().executeQuery("SELECT CONCAT(table_schema, '.', table_name) "
				+ "FROM information_schema.TABLES WHERE table_schema LIKE 'adapter%'")) {
			while (rs.next()) {
				tabelas.add("TRUNCATE " + rs.getString(1));
			}
		}
		sql(tabelas.toArray(new String[0]));
		// base.sql runs as one string, which needs allowMultiQueries from conexao.
		sql(new String(Ambiente.class.getResourceAsStream("/base.sql").readAllBytes()));
		EMAIL.purgeEmailFromAllMailboxes();
	}

	static Connection conexao() throws Exception {
		Configuracoes conf = Configuracoes.getInstance();
		// Table names without a schema resolve to the financeiro bank. allowMultiQueries lets one
		// execute run several statements.
		return DriverManager.getConnection(conf.getUrlAdapterFinanceiro() + "?allowMultiQueries=true", conf.getLoginBancoAdapter(),
				conf.getPasswordBancoAdapter());
	}

	static void sql(String... comandos) throws Exception {
		try (Connection con = conexao(); Statement st = con.createStatement()) {
			for (String comando : comandos) {
				st.execute(comando);
			}
		}
	}

	static String valor(String consulta) throws Exception {
		try (Connection con = conexao(); ResultSet rs = con.createStatement().executeQuery(consulta)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Fatura paga em 2026-07-05, vencida em 2026-07-10, com a sua receita e um pagamento da receita */
	static void fatura(long id, long idCliente, String tipoPagamento, Integer idFormaPagamento, String valorPago) throws Exception {
		// For id 3 this gives NumeroBoleto 'B3' and NumeroDocumento 'D3'. pagamento() and the SAP
		// lookups depend on them.
		sql("INSERT INTO TB_Fatura (IDFatura, IDCliente, IDFormaCobranca, IDFormaPagamento, NumeroBoleto, NumeroDocumento, DataLancamento, "
				+ "DataVencimento, DataPagamento, Valor, ValorPago, TipoPagamento) VALUES (" + id + ", " + idCliente + ", 1, " + idFormaPagamento
				+ ", 'B" + id + "', 'D" + id + "', '2026-07-01', '2026-07-10', '2026-07-05', 150, " + valorPago + ", '" + tipoPagamento + "')",
				"INSERT INTO TB_Receita VALUES (" + id + ", 1, " + idCliente + ", 'B" + id + "', 'D" + id + "')",
				"INSERT INTO TB_PagamentoReceita (IDReceita, DataPagamento, ValorPago) VALUES (" + id + ", '2026-07-05', " + valorPago + ")");
	}

	/** Fatura paga em dinheiro na loja, com uma nota de 150 emitida em 2026-06-01 (IDDocumentoSap id * 10 + 1) */
	static void fatura(long id) throws Exception {
		fatura(id, 10, "LOJA", 1, "150");
		// For example, fatura(2) adds nota 21, the document the SAP server must know.
		nota(id, id * 10 + 1, "150", "2026-06-01");
	}

	/** Nota da fatura, com o seu item e faturamento; o IDDocumentoSap e o id da nota */
	static void nota(long idFatura, long id, String valor, String dataEmissao) throws Exception {
		sql("INSERT INTO TB_Nota VALUES (" + id + ", 1, " + valor + ", '" + dataEmissao + "')", "INSERT INTO TB_ItemNota VALUES (" + id + ", " + id + ")",
				"INSERT INTO TB_FaturamentoMes (IDFaturamentoMes, IDFatura, IDItemNota, IDDocumentoSap, IDFormaCobranca, Valor) VALUES (" + id
						+ ", " + idFatura + ", " + id + ", '" + id + "', 1, " + valor + ")");
	}

	/** Controle de execucao com os parametros (nome, valor, ...) */
	static long controle(String... parametros) throws Exception {
		// Starts as AGUARDANDO, and the rotina moves it on.
		sql("INSERT INTO adapter_rotinas.TB_ControleExecucaoRotina (`Status`) VALUES ('AGUARDANDO')");
		// MAX gives the row just inserted only when no other inserts run at the same time.
		String id = valor("SELECT MAX(IDControleExecucaoRotina) FROM adapter_rotinas.TB_ControleExecucaoRotina");
		// Parameters come as name and value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parametros.length; i += 2) {
			sql("INSERT INTO adapter_rotinas.TB_ParametroExecucaoRotina (IDControleExecucaoRotina, NomeParametro, ValorParametro) VALUES (" + id
					+ ", '" + parametros[i] + "', '" + parametros[i + 1] + "')");
		}
		return Long.parseLong(id);
	}

	/** Inicia o stand-in do SAP com os documentos (Tipo:DocEntry:saldo) */
	static ServidorIntegracaoSap sap(String... documentos) throws Exception {
		if (sap != null) {
			// Stops the previous server so port 8089 is free again.
			sap.para();
		}
		sap = new ServidorIntegracaoSap(8089, "sap", "segredo", documentos);
		return sap;
	}

	/** Roda a rotina pelo jar, como o agendador */
	static void rotina(Object... args) throws Exception {
		List<String> comando = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", JAR));
		for (Object arg : args) {
			comando.add(arg.toString());
		}
		Process processo = new ProcessBuilder(comando).redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target/rotina.log"))).start();
		// Fails the test after two minutes. The exit code is not checked; results are read from
		// the banks.
		assertTrue(processo.waitFor(2, TimeUnit.MINUTES));
	}

	/** O ultimo pagamento que o SAP recebeu da fatura */
	static JSONObject pagamento(long idFatura) {
		JSONObject ultimo = null;
		// Keeps the last match, so when there are several payments the latest wins.
		for (JSONObject pagamento : sap.pagamentos) {
			if (pagamento.getString("NumeroBoleto").equals("B" + idFatura)) {
				ultimo = pagamento;
			}
		}
		return ultimo;
	}

	static String status(long idFatura) throws Exception {
		// Three characters: the fatura flag, the lowest payment flag and the log count, e.g.
		// "SS1". A NULL flag makes the whole CONCAT NULL.
		return valor("SELECT CONCAT(f.IsPagamentoIntegrado, MIN(p.IsPagamentoIntegrado), COUNT(DISTINCT l.IDLogIntegracaoFatura)) FROM TB_Fatura f "
				+ "JOIN TB_PagamentoReceita p ON p.IDReceita = f.IDFatura LEFT JOIN TB_LogIntegracaoFatura l ON l.IDFatura = f.IDFatura "
				+ "WHERE f.IDFatura = " + idFatura);
	}

	/** Assunto, destinatarios e texto de cada e-mail recebido (uma copia por destinatario) */
	static List<String> emails() throws Exception {
		List<String> emails = new ArrayList<>();
		for (MimeMessage email : EMAIL.getReceivedMessages()) {
			emails.add(email.getSubject() + " " + Arrays.toString(email.getAllRecipients()) + " "
					+ ((MimeMultipart) email.getContent()).getBodyPart(0).getContent());
		}
		return emails;
	}
}
