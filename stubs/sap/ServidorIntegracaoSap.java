package sap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN do servidor de integracao que fica na frente do SAP, que nao pode ser usado aqui.
 * Atende somente as duas chamadas da rotina (SapServiceRunnable), com autenticacao HTTP Basic:
 * GET /api/payments/ValidaDocumento?Tipo=LCM|NFS|ADC&DocEntry=N e POST /api/payments/AddPayments.
 * Guarda os documentos do SAP recebidos no inicio (Tipo, DocEntry, saldo em aberto), baixa os saldos
 * pelos pagamentos e guarda os pagamentos recebidos, para os testes lerem.
 *
 * Uso manual:
 * java -cp target/lib/json-20240303.jar stubs/sap/ServidorIntegracaoSap.java porta login senha [Tipo:DocEntry:saldo ...]
 */
public class ServidorIntegracaoSap {

	/** Saldo em aberto de cada documento do SAP, por Tipo:DocEntry */
	public final Map<String, BigDecimal> saldos = new ConcurrentHashMap<>();
	/** Corpos dos AddPayments recebidos */
	public final List<JSONObject> pagamentos = new CopyOnWriteArrayList<>();
	/** U_G2_PAGADAPER dos pagamentos ja gravados na Stage */
	private final Set<String> registrados = ConcurrentHashMap.newKeySet();
	private final String autorizacao;
	private final HttpServer server;

	public ServidorIntegracaoSap(int porta, String login, String senha, String... documentos) throws IOException {
		autorizacao = "Basic " + Base64.getEncoder().encodeToString((login + ":" + senha).getBytes(StandardCharsets.UTF_8));
		for (String documento : documentos) {
			String[] campos = documento.split(":");
			saldos.put(campos[0] + ":" + campos[1], new BigDecimal(campos[2]));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/api/payments/ValidaDocumento", troca -> responde(troca, false));
		server.createContext("/api/payments/AddPayments", troca -> responde(troca, true));
		server.start();
	}

	public void para() {
		server.stop(0);
	}

	private void responde(HttpExchange troca, boolean pagamento) throws IOException {
		JSONObject resposta;
		int codigo = 200;
		if (!autorizacao.equals(troca.getRequestHeaders().getFirst("Authorization"))) {
			codigo = 401;
			resposta = resposta("401", "Nao autorizado", "Login ou senha invalidos");
		} else if (pagamento) {
			resposta = adicionaPagamento(new JSONObject(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} else {
			resposta = validaDocumento(troca.getRequestURI().getQuery());
		}
		System.out.println(troca.getRequestURI() + " -> " + resposta);
		byte[] corpo = resposta.toString().getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		troca.sendResponseHeaders(codigo, corpo.length);
		try (OutputStream saida = troca.getResponseBody()) {
			saida.write(corpo);
		}
	}

	private JSONObject validaDocumento(String consulta) {
		Map<String, String> parametros = new HashMap<>();
		for (String parametro : consulta.split("&")) {
			String[] campos = parametro.split("=", 2);
			parametros.put(campos[0], campos.length > 1 ? campos[1] : "");
		}
		BigDecimal saldo = saldos.get(parametros.get("Tipo") + ":" + parametros.get("DocEntry"));
		if (saldo == null) {
			return new JSONObject().put("Status", "1").put("Documento", "Documento nao encontrado no SAP");
		}
		if (saldo.signum() <= 0) {
			return new JSONObject().put("Status", "2").put("Documento", "Documento ja liquidado no SAP");
		}
		return new JSONObject().put("Status", "0").put("Documento", saldo.toPlainString());
	}

	private synchronized JSONObject adicionaPagamento(JSONObject pagamento) {
		pagamentos.add(pagamento);
		String id = pagamento.optString("U_G2_PAGADAPER");
		if (registrados.contains(id)) {
			return resposta("1", "Erro", "Registro já encontrado na Stage.");
		}
		Map<String, BigDecimal> baixados = new HashMap<>();
		JSONArray notas = pagamento.getJSONArray("NotasCompoemPagamento");
		for (int i = 0; i < notas.length(); i++) {
			JSONObject nota = notas.getJSONObject(i);
			String documento = nota.get("Tipo") + ":" + nota.get("DocEntry");
			BigDecimal saldo = baixados.getOrDefault(documento, saldos.get(documento));
			if (saldo == null) {
				return resposta("1", "Erro", "Documento " + documento + " nao encontrado no SAP");
			}
			saldo = saldo.subtract(new BigDecimal(nota.get("ValorDocumento").toString()));
			if (saldo.signum() < 0) {
				return resposta("1", "Erro", "Valor maior que o saldo do documento " + documento);
			}
			baixados.put(documento, saldo);
		}
		saldos.putAll(baixados);
		registrados.add(id);
		return resposta("0", "Pagamento incluido no SAP", "Pagamento " + id + " gravado na Stage");
	}

	private static JSONObject resposta(String status, String mensagem, String dados) {
		return new JSONObject().put("status", status).put("message", mensagem).put("data", dados);
	}

	public static void main(String[] args) throws IOException {
		new ServidorIntegracaoSap(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("Servidor de integracao SAP (stand-in) na porta " + args[0]);
	}
}
