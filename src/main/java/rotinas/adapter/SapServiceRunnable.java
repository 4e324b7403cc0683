/*
 * Integrates the payment of one invoice (the fatura map) with a remote payment server, run as a
 * Runnable. It loads the invoice's notes through FinanceiroDao and checks each one with a GET to
 * ValidaDocumento. It then builds a JSON body from three parts: the header from
 * geraCorpoMapIntegracao, the payment channel from geraMetodoPagamento and one line per note from
 * geraMapNotaCompoePagamento. That body is POSTed to AddPayments, and the outcome is written back
 * through the DAO and into the faturasIntegrados or faturasErro map supplied by the caller. The
 * fields url, response, respostaSAP and tempoResposta are overwritten by every HTTP call and then
 * read by the error log. For partial payments ("PP"), configuraValoresPagamentoParcial must
 * rewrite the invoice amounts before any note line is built.
 */
package rotinas.adapter;

import adapter.criptografia.CriptografiaAES;
import adapter.exceptions.AdapterErrorException;
import adapter.exceptions.AdapterWarnException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.FinanceiroDao;

/**
 * Classe que representa as integrações contidas na threads
 */
public class SapServiceRunnable implements Runnable {

	/**
	 * Address of the most recent request, either a validation GET or the payment POST; the error
	 * logs print whichever ran last.
	 */
	private String url;
	/**
	 * Pretty-printed body that was sent. It stays empty until the POST is built, so the catch
	 * block adds it to the error text only when it is non-empty.
	 */
	private String prettyJson = "";
	/**
	 * Set only when the server answers the POST with a status that is not treated as success; it
	 * picks the "Resposta obtida do SAP" label in the catch block.
	 */
	private boolean isRespostaErroSap;
	/**
	 * Log text built up only on the success paths, then saved with insereLogIntegracaoFatura.
	 */
	private String acao = "";
	private String tipoAcao = "PAGAMENTO";
	private FinanceiroDao financeiroDao;
	private Long idUsuarioTarefasAutomaticas;
	/**
	 * Duration of the last request in whole seconds; the fraction is dropped, so a 900 ms call is
	 * recorded as 0.
	 */
	private long tempoResposta;
	/**
	 * Invoice row. For partial payments it is changed in place: the original amounts are copied to
	 * the ...Total keys and the per-payment keys are replaced with sums.
	 */
	private Map<String, Object> fatura;
	/**
	 * Filled with IDFatura -> raw response JSON when the POST succeeds; faturasErro gets IDFatura
	 * -> error text on every failure path.
	 */
	private Map<String, String> faturasIntegrados;
	private Map<String, String> faturasErro;
	private Map<String, Object> servidorIntegracao;
	private String respostaSAP = "";
	private String dataSAP = "";
	private String response;
	private Configuracoes configuracoes;
	/**
	 * When "1", the customer code is built from CNPJ or CPF instead of IDCliente.
	 */
	private String cardCodeDocumento;
	/**
	 * When non-empty, this value replaces the invoice's IDFilialSap as Filial and skips the check
	 * that the invoice has one.
	 */
	private String idFilialFixo;
	/**
	 * Payment forms (IDFormaCobranca) whose payment and posting dates are moved forward one
	 * calendar day.
	 */
	private List<Long> idsFormasCobrancaSomamUmDia;
	/**
	 * Payments of the invoice's receivable. Entry 0 supplies IDPagamentoReceita for the body and
	 * IDReceita for the status update.
	 */
	private List<Map<String, Object>> pagamentosReceita;
	/**
	 * Lookup result keyed by boleto, document and client. CodigoSap becomes the payment account
	 * and IDReceita selects pagamentosReceita.
	 */
	private Map<String, Object> inforPagamento;
	/**
	 * When "1", DataVencimento follows the payment date, including the later move to the latest
	 * emission date.
	 */
	private String dataVencimentoIgualPagamento;
	/**
	 * Turns on filtering of already closed notes, applied only to partial payments.
	 */
	private Boolean verificaNotaFechada;
	/**
	 * When non-null, every note is validated and closed as type "ADC" against this single document
	 * entry instead of its own IDDocumentoSap.
	 */
	private String docEntryCarne;
	/**
	 * Set while note lines are built for a carnê invoice; when non-null, the carnê billing status
	 * is also updated after a successful POST.
	 */
	private Long idFaturamentoCarne;
	/**
	 * Sum of the ValorDocumento of all note lines. It starts at zero and is compared with
	 * ValorPago to derive a discount or a rounding adjustment.
	 */
	private Double valorPagoTotalNotas;
	private List<Map<String, Object>> dadosPagamentosNotas;
	/**
	 * Latest DataEmissao among the notes; it replaces the payment dates when the payment precedes
	 * it.
	 */
	private Date dataMaiorEmissaoNota;
	/**
	 * Parser used by tipoNotaPagamento. The instance belongs to this object, so each runnable
	 * parses with its own formatter.
	 */
	private SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Stores the collaborators and settings. The state that run accumulates starts empty, null or
	 * zero, so carnê detection, totals and dates begin clean for this invoice.
	 */
	public SapServiceRunnable(Map<String, Object> fatura, Map<String, String> faturasIntegrados,
			Map<String, String> faturasErro, FinanceiroDao financeiroDao, Map<String, Object> servidorIntegracao,
			Long idUsuarioTarefasAutomaticas, Configuracoes configuracoes, String cardCodeDocumento,
			String idFilialFixo, List<Long> idsFormasCobrancaSomamUmDia, String dataVencimentoIgualPagamento,
			Boolean verificaNotaFechada) {
		this.fatura = fatura;
		this.faturasIntegrados = faturasIntegrados;
		this.faturasErro = faturasErro;
		this.financeiroDao = financeiroDao;
		this.servidorIntegracao = servidorIntegracao;
		this.idUsuarioTarefasAutomaticas = idUsuarioTarefasAutomaticas;
		this.configuracoes = configuracoes;
		this.cardCodeDocumento = cardCodeDocumento;
		this.idFilialFixo = idFilialFixo;
		this.idsFormasCobrancaSomamUmDia = idsFormasCobrancaSomamUmDia;
		this.pagamentosReceita = new ArrayList<>();
		this.inforPagamento = new HashMap<>();
		this.dataVencimentoIgualPagamento = dataVencimentoIgualPagamento;
		this.verificaNotaFechada = verificaNotaFechada;
		this.docEntryCarne = null;
		this.idFaturamentoCarne = null;
		this.valorPagoTotalNotas = 0.0D;
		this.dadosPagamentosNotas = new ArrayList<>();
		this.dataMaiorEmissaoNota = null;
	}

	/**
	 * Runs the whole flow: choose notes, validate each, build and POST the body, then record the
	 * outcome. Any exception, including a missing key or a cast failure, lands in the catch block,
	 * which marks the invoice "E" and logs whatever request data was captured.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		try {
			// Negotiation invoices (IsNegociacao "1") and monthly invoices use different note
			// queries. If the chosen query returns nothing, a third query supplies rows for
			// invoices with no linked notes.
			List<Map<String, Object>> listaNotaInicial;
			/** Regra: Lista notas a serem encerradas da Fatura */
			if (fatura.get("IsNegociacao") != null && fatura.get("IsNegociacao").toString().equals("1")) {
				/** Fatura de Negociação */
				listaNotaInicial = financeiroDao
						.findNotasFaturamentosFaturaNegociacaoIntegracao(fatura.get("IDFatura").toString());
			} else {
				/** Fatura de faturamentos mensais */
				listaNotaInicial = financeiroDao.findNotasFaturamentosIntegracao(fatura.get("IDFatura").toString());
			}
			/**
			 * Regra: Verifica se tem notas ligadas a fatura. Caso NÃO TENHA, será buscado
			 * notas em outras tabelas
			 */
			if (listaNotaInicial == null || listaNotaInicial.size() <= 0 || listaNotaInicial.isEmpty()) {
				/** Faturas que não existe notas relacionadas */
				listaNotaInicial = financeiroDao
						.findDadosParaNotaInexistenteIntegracao(fatura.get("IDFatura").toString());
			}
			/** Regra inicial para todos os clientes */
			Boolean valida = true;
			// Holds the IDDocumentoSap of the first note whose validation failed, for the
			// validation log.
			String notaErro = "";
			// Declared outside the loop so the failure branch can read the Status of the note that
			// broke the loop. If listaNota is empty the loop never runs, valida stays true and
			// listaNota.get(0) later throws, which the catch block turns into an "E" status.
			Map<String, String> retornoValidacao = new HashMap<>();
			/** Variável para aplicar as regras em outras listas de notas */
			List<Map<String, Object>> listaNota = new ArrayList<>();
			/** Faz o tratamento caso for fechamento de nota */
			if (verificaNotaFechada && isPagamentoParcial()) {
				// The filtered list is used only when it removed some notes but not all. Example:
				// three notes of 100 with one closed leaves two notes, each tagged
				// valorTotalNotaPP 200. If none or all are closed, the full list is kept.
				List<Map<String, Object>> notasVerificadas = verificaNotaFechada(listaNotaInicial);
				if (notasVerificadas.size() > 0 && (notasVerificadas.size() < listaNotaInicial.size())) {
					listaNota = notasVerificadas;
				} else {
					listaNota = listaNotaInicial;
				}
			} else {
				listaNota = listaNotaInicial;
			}
			/** Verifica faturas vinculadas a CARNÊ */
			if (fatura.get("codfat") != null && !fatura.get("codfat").toString().isEmpty()) {
				// The trimmed codfat looks up a carnê document entry; a null result leaves the
				// per-note path in effect.
				docEntryCarne = financeiroDao.findDocEntryCarneByCodFat(fatura.get("codfat").toString().trim());
			}
			/** Faz a validação do status das notas no SAP */
			for (Map<String, Object> nota : listaNota) {
				// For carnê invoices the same ADC document is queried once per note.
				if (docEntryCarne != null) {
					retornoValidacao = validaSituacaoPagamento("ADC", docEntryCarne);
				} else {
					// Otherwise the type (LCM or NFS) depends on the note's emission date against
					// its LCM limit date, and the note's own IDDocumentoSap is queried.
					retornoValidacao = validaSituacaoPagamento(
							tipoNotaPagamento(nota.get("DataEmissao").toString(),
									(Date) nota.get("DataLimiteLCMPagamentoSap")),
							nota.get("IDDocumentoSap").toString());
				}
				System.out.println(retornoValidacao);
				System.out.println("---------------");
				// Any Status other than "0", including "Nao identificada" when the key is missing,
				// stops the loop and marks the invoice as not valid.
				if (!retornoValidacao.get("Status").equals("0")) {
					valida = false;
					notaErro = nota.get("IDDocumentoSap").toString();
					break;
				}
				// Documento holds the server's balance for the note. It is kept as saldoSAP, which
				// geraMapNotaCompoePagamento reads for the final partial payment.
				if (!retornoValidacao.get("Documento").contains("Nao identificada")) {
					nota.put("saldoSAP", retornoValidacao.get("Documento"));
				}
			}
			// Loaded before the valida test because the failure branch with Status "2" also needs
			// its IDReceita.
			inforPagamento = financeiroDao.findCodigoSapContaFinanceiraPagamento(
					fatura.get("NumeroBoleto").toString(), fatura.get("NumeroDocumento").toString(),
					fatura.get("IDCliente").toString());
			if (valida) {
				System.out.println("Passei do valida--------------");
				pagamentosReceita = financeiroDao.findPagamentosReceita(inforPagamento.get("IDReceita").toString());
				if (isPagamentoParcial()) {
					// Must run before geraCorpoMapIntegracao. That method and geraMetodoPagamento
					// read ValorPago, JurosValorPago, MultaValorPago and DescontoValorPago, which
					// this call replaces with totals over all receivable payments.
					configuraValoresPagamentoParcial();
				}
				Map<String, Object> mapIntegracao = new HashMap<String, Object>();
				List<Map<String, Object>> notasCompoemPagamento = new ArrayList<>();
				// The header, including parcel numbers and JournalRemarks, is taken from the first
				// note only.
				geraCorpoMapIntegracao(mapIntegracao, listaNota.get(0));
				Map<String, Object> mapNota = new HashMap<>();
				if (listaNota.size() != 1) {
					/** Quando a Fatura possui mais de uma nota */
					/** Montando lista de notas a serem encerradas */
					for (Map<String, Object> nota : listaNota) {
						// Each note line is built and its ValorDocumento added to
						// valorPagoTotalNotas, while the latest DataEmissao is tracked; the first
						// note seeds the comparison.
						mapNota = geraMapNotaCompoePagamento(nota);
						notasCompoemPagamento.add(mapNota);
						/**
						 * Total de valor pago das notas após o rateio de pagamento com desconto ou
						 * acréscimo
						 */
						valorPagoTotalNotas = valorPagoTotalNotas + new Double(mapNota.get("ValorDocumento").toString());
						/**
						 * Pega a data de emissão das notas de uma fatura. No fim será usada a maior
						 * data entre elas
						 */
						if (dataMaiorEmissaoNota != null) {
							// DataEmissao is cast to Date here, while tipoNotaPagamento receives
							// it as a string, so the stored value must be a Date.
							Date dataEm = (Date) nota.get("DataEmissao");
							/** Compara a data da variável com a data da nota */
							if (dataEm.after(dataMaiorEmissaoNota)) {
								dataMaiorEmissaoNota = dataEm;
							}
						} else {
							/** Atribui a primeira data que encontrar para comparar */
							dataMaiorEmissaoNota = (Date) nota.get("DataEmissao");
						}
					}
				} else {
					/** Quando a Fatura possui somente uma nota */
					mapNota = geraMapNotaCompoePagamento(listaNota.get(0));
					notasCompoemPagamento.add(mapNota);
					// With a single note the total is that note's value and its emission date is
					// the latest one.
					valorPagoTotalNotas = new Double(mapNota.get("ValorDocumento").toString());
					dataMaiorEmissaoNota = (Date) listaNota.get(0).get("DataEmissao");
				}
				System.out.println("Data maior emissao de nota ---> : " + dataMaiorEmissaoNota);
				// Not null here, because geraCorpoMapIntegracao throws earlier when DataPagamento
				// is missing.
				Date dataPagamento = (Date) fatura.get("DataPagamento");
				System.out.println("Data de pagamento original ---> : " + dataPagamento);
				/**
				 * Verifica qual a maior data entre a data de pagamento e a data de emissão das
				 * notas
				 */
				if (dataMaiorEmissaoNota != null) {
					// The comparison uses the invoice's original date, not the one-day-shifted
					// value. When the payment precedes the latest emission, the payment, posting
					// and (optionally) due dates move to that emission date, and so do the card
					// FirstPaymentDue and the check DueDate.
					if (dataPagamento.before(dataMaiorEmissaoNota)) {
						/**
						 * Se a data de pagamento for menor do que alguma data de emissão de notas,
						 * então será usada a maior data entre elas como referência para a data de
						 * pagamento
						 */
						SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");
						mapIntegracao.put("DataPagamento", ft.format(dataMaiorEmissaoNota));
						mapIntegracao.put("DataLancamento", ft.format(dataMaiorEmissaoNota));
						if (dataVencimentoIgualPagamento != null && dataVencimentoIgualPagamento.equals("1")) {
							mapIntegracao.put("DataVencimento", ft.format(dataMaiorEmissaoNota));
						}
						// Only the first card entry is changed; the list holds one HashMap built
						// by getMapPagamentoCartao, so the put edits the entry that will be sent.
						if (mapIntegracao.containsKey("PaymentCreditCards") && mapIntegracao.get("PaymentCreditCards") != null) {
							List<Map<String, Object>> pagamentoCartao = (List<Map<String, Object>>) mapIntegracao.get("PaymentCreditCards");
							if (pagamentoCartao.size() > 0 && pagamentoCartao.get(0).containsKey("FirstPaymentDue") && pagamentoCartao.get(0).get("FirstPaymentDue") != null) {
								pagamentoCartao.get(0).put("FirstPaymentDue", ft.format(dataMaiorEmissaoNota));
							}
						}
						// Same adjustment for the single check entry built by getPagamentoCheque.
						if (mapIntegracao.containsKey("PaymentChecks") && mapIntegracao.get("PaymentChecks") != null) {
							List<Map<String, Object>> pagamentoCheque = (List<Map<String, Object>>) mapIntegracao.get("PaymentChecks");
							if (pagamentoCheque.size() > 0 && pagamentoCheque.get(0).containsKey("DueDate") && pagamentoCheque.get(0).get("DueDate") != null) {
								pagamentoCheque.get(0).put("DueDate", ft.format(dataMaiorEmissaoNota));
							}
						}
					}
				}
				// Applies only when the invoice carried no payment discount and the notes total
				// more than was paid; the gap becomes the discount. Example: notes 300, paid 290
				// gives DescontoPagamento 10.00. For partial payments verificaDesconto returns 0.
				if (new Double(mapIntegracao.get("DescontoPagamento").toString()) == 0 && (valorPagoTotalNotas > new Double(fatura.get("ValorPago").toString()))) {
					mapIntegracao.put("DescontoPagamento", verificaDesconto());
				}
				// Negotiation and payment amounts are combined so that note lines can be checked
				// against paid + discount - interest.
				Double desconto = new Double(mapIntegracao.get("DescontoNegociacao").toString()) + new Double(mapIntegracao.get("DescontoPagamento").toString());
				Double jurosMulta = new Double(mapIntegracao.get("MultaJurosPagamento").toString()) + new Double(mapIntegracao.get("MultaJurosNegociacao").toString());
				/** Ajusta a diferença de rateio na primeira nota do pagamento parcial */
				if (isPagamentoParcial() && valorPagoTotalNotas != (new Double(fatura.get("ValorPago").toString()) + desconto - jurosMulta)) {
					// For partial payments the per-note proration is rounded, so the leftover goes
					// to the first note. Example: notes 33.33, 33.33 and 33.34 of a 100 invoice,
					// paid 90: each share is 0.333, so each line is 29.97 and the total is 89.91.
					// The difference of 0.09 lifts the first line to 30.06.
					Double diferenca = (new Double(fatura.get("ValorPago").toString()) + desconto - jurosMulta) - valorPagoTotalNotas;
					Double valor = new Double(notasCompoemPagamento.get(0).get("ValorDocumento").toString());
					notasCompoemPagamento.get(0).put("ValorDocumento", arredondaValor(valor + diferenca));
				}
				// Note lines are attached only after the adjustment, so the body carries the
				// corrected first value.
				mapIntegracao.put("NotasCompoemPagamento", notasCompoemPagamento);
				GsonBuilder gsonBuilder = new GsonBuilder().serializeNulls();
				Gson gson = gsonBuilder.setPrettyPrinting().create();
				JsonParser parser = new JsonParser();
				// The first Gson serializes nulls; its output is parsed back into a JsonObject so
				// it can be re-printed.
				JsonObject jsonPretty = parser.parse(gson.toJson(mapIntegracao, LinkedHashMap.class)).getAsJsonObject();
				// gson now has no serializeNulls, and it writes both prettyJson and the posted
				// body, so map entries whose value is null are left out of what is sent.
				gson = new GsonBuilder().setPrettyPrinting().create();
				prettyJson = gson.toJson(jsonPretty);
				System.out.println(prettyJson);
				HttpClient httpClient = new DefaultHttpClient();
				// The endpoint is built from the server's URL and Porta entries.
				url = servidorIntegracao.get("URL") + ":" + servidorIntegracao.get("Porta") + "/api/payments/AddPayments";
				HttpPost httpPost = new HttpPost(url);
				System.out.println(gson.toJson(mapIntegracao, LinkedHashMap.class));
				StringEntity params = new StringEntity(gson.toJson(mapIntegracao, LinkedHashMap.class), "UTF-8");
				httpPost.addHeader("content-type", "application/json");
				// Adds Basic authorization only when the server entry has both Login and Senha.
				defineAuthorization(servidorIntegracao, httpPost);
				httpPost.setEntity(params);
				// The timestamps span only the execute call; reading the body happens afterwards.
				LocalDateTime antesReq = LocalDateTime.now();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity entity = httpResponse.getEntity();
				LocalDateTime depoisReq = LocalDateTime.now();
				Duration duration = Duration.between(antesReq, depoisReq);
				tempoResposta = Math.abs(duration.getSeconds());
				if (entity != null) {
					// Kept in the field so the catch block can log the raw body if parsing or a
					// later step fails.
					response = EntityUtils.toString(entity);
					JSONObject resposta = new JSONObject(response);
					httpClient.getConnectionManager().shutdown();
					respostaSAP = "";
					// The server may use either letter case for its keys; "Nao identificada" marks
					// a missing key in the logs.
					if (resposta.has("message")) {
						respostaSAP = resposta.get("message").toString();
					} else if (resposta.has("Message")) {
						respostaSAP = resposta.get("Message").toString();
					} else {
						respostaSAP = "Nao identificada";
					}
					dataSAP = "";
					if (resposta.has("data")) {
						dataSAP = resposta.get("data").toString();
					} else if (resposta.has("Data")) {
						dataSAP = resposta.get("Data").toString();
					} else {
						dataSAP = "Nao identificada";
					}
					IntegracaoSapPagamentoMain.LOGGER.info("URL = " + url);
					IntegracaoSapPagamentoMain.LOGGER.info("RESPOSTA = " + respostaSAP + "\tTEMPO = " + tempoResposta);
					// Matches only when the JSON value is the string "0"; a numeric 0 is not equal
					// to "0" and falls through to the next checks.
					if (resposta.has("status") && resposta.get("status").equals("0")) {
						/** Status de integração da Fatura receberá S = SUCESSO */
						financeiroDao.updateFaturaStatusIntegracao(Long.valueOf(fatura.get("IDFatura").toString()), "S");
						/**
						 * Status de integração do pagamento que foi inserido/atualizado na tabela
						 * PagamentosReceita, referente ao pagamento daquela fatura
						 */
						financeiroDao.updatePagamentoReceitaStatusIntegracao(new Long(pagamentosReceita.get(0).get("IDReceita").toString()), "S");
						// Carnê billing is updated only when a note line set idFaturamentoCarne.
						if (idFaturamentoCarne != null) {
							/**
							 * Atualiza o status de intagração de um faturamento se for uma fatura gerada de um carne
							 */
							financeiroDao.updateFaturamentoCarneStatusIntegracao(idFaturamentoCarne);
						}
						// Success: the invoice and its receivable payment are marked "S", the
						// response is stored and a detailed log entry is saved.
						faturasIntegrados.put(fatura.get("IDFatura").toString(), resposta.toString());
						acao += "DADOS DE PAGAMENTOS ENVIADOS AO SAP\n";
						acao += "\t# URL: " + url + "\n";
						acao += "\t# Resposta: " + respostaSAP + "\n";
						acao += "\t# Data: " + dataSAP + "\n";
						acao += "\t# Tempo de resposta: " + tempoResposta + " segundos" + "\n";
						acao += "\t# Dados enviados:\n" + prettyJson + "\n\n";
						acao += "\t# Dados recebidos:\n " + gson.toJson(resposta);
						financeiroDao.insereLogIntegracaoFatura(acao, tipoAcao,
								Long.valueOf(fatura.get("IDFatura").toString()), idUsuarioTarefasAutomaticas);
						return;
					} else if (resposta.get("data") != null && resposta.get("data").toString().equals("Registro já encontrado na Stage.")) {
						financeiroDao.updateFaturaStatusIntegracao(Long.valueOf(fatura.get("IDFatura").toString()), "S");
						financeiroDao.updatePagamentoReceitaStatusIntegracao(new Long(pagamentosReceita.get(0).get("IDReceita").toString()), "S");
						if (idFaturamentoCarne != null) {
							financeiroDao.updateFaturamentoCarneStatusIntegracao(idFaturamentoCarne);
						}
						faturasIntegrados.put(fatura.get("IDFatura").toString(), resposta.toString());
						acao += "DADOS DE PAGAMENTOS ENVIADOS AO SAP\n";
						acao += "\t# URL: " + url + "\n";
						acao += "\t# Resposta: " + respostaSAP + "\n";
						acao += "\t# Data: " + dataSAP + "\n";
						acao += "\t# Tempo de resposta: " + tempoResposta + " segundos" + "\n";
						acao += "\t# Dados enviados:\n" + prettyJson + "\n\n";
						acao += "\t# Dados recebidos:\n " + gson.toJson(resposta);
						financeiroDao.insereLogIntegracaoFatura(acao, tipoAcao,
								Long.valueOf(fatura.get("IDFatura").toString()), idUsuarioTarefasAutomaticas);
						return;
					} else {
						// Any other response is treated as a server-side rejection; the flag
						// changes the label the catch block writes.
						isRespostaErroSap = true;
						throw new AdapterWarnException((respostaSAP + ": " + resposta.get("data")) != null
								? resposta.get("data").toString() : "");
					}
				} else {
					// A response without a body is treated as an error.
					throw new AdapterWarnException(
							"Erro ao integrar os dados de Pagamento ao SAP.\nResposta da requisiçao ao SAP é nula");
				}
			} else {
				System.out.println("cai no else do valida --------------");
				// Validation failed. Status "2" marks both the invoice and its receivable payment
				// "S" without posting, while any other status marks the invoice "E". Both cases
				// log and record the text in faturasErro.
				if (retornoValidacao.get("Status").equals("2")) {
					financeiroDao.updateFaturaStatusIntegracao(Long.valueOf(fatura.get("IDFatura").toString()), "S");
					financeiroDao.updatePagamentoReceitaStatusIntegracao(
							new Long(inforPagamento.get("IDReceita").toString()), "S");
				} else {
					financeiroDao.updateFaturaStatusIntegracao(Long.valueOf(fatura.get("IDFatura").toString()), "E");
				}
				String acaoValidacao = "DADOS DE VALIDACAO DO PAGAMENTO NO SAP" + "\n";
				// url and tempoResposta here belong to the last validation request, the one that
				// failed.
				acaoValidacao += "\t# URL: " + url + "\n";
				acaoValidacao += "\t# Resposta: " + retornoValidacao.get("Documento") + "\n";
				acaoValidacao += "\t# Tempo de resposta: " + tempoResposta + " segundos" + "\n";
				acaoValidacao += "\t# Nota com erro: " + notaErro + "\n";
				// respostaSAP already holds the validation JSON as text; toJson wraps it again as
				// an escaped JSON string.
				acaoValidacao += "\t# Dados recebidos: \n" + new Gson().toJson(respostaSAP);
				String erro = "";
				erro += "Erro ao validar os dados de pagamento ao SAP" + "\n";
				erro += "# Disparado por: Rotina-IntegracaoSapPagamentos" + "\n";
				erro += acaoValidacao;
				financeiroDao.insereLogIntegracaoFatura(acaoValidacao, tipoAcao, Long.valueOf(fatura.get("IDFatura").toString()), idUsuarioTarefasAutomaticas);
				faturasErro.put(fatura.get("IDFatura").toString(), erro);
				return;
			}
		} catch (Exception e) {
			/** Status de integração da Fatura receberá E = ERRO */
			e.printStackTrace();
			IntegracaoSapPagamentoMain.LOGGER.info("ERRO = " + e.getMessage());
			// Every exception ends with the invoice in status "E".
			financeiroDao.updateFaturaStatusIntegracao(Long.valueOf(fatura.get("IDFatura").toString()), "E");
			String origemErro = isRespostaErroSap ? "Resposta obtida do SAP" : "Erro";
			String descricaoErro = "";
			// "Read timed out" is the socket timeout message and gets a fixed description;
			// otherwise the cause is preferred, then the message, else the text stays empty.
			if (e.getMessage() != null && e.getMessage().equals("Read timed out")) {
				descricaoErro = "Timeout - Excedeu o limite de tempo determinado para uma requisi\ufffd\ufffdo";
			} else if (e.getCause() != null) {
				descricaoErro = e.getCause().toString();
			} else if (e.getMessage() != null) {
				descricaoErro = e.getMessage();
			}
			String erro = "";
			erro += "Erro ao integrar os dados de pagamento ao SAP" + "\n";
			erro += "# Disparado por: Rotina-IntegracaoSapPagamentos" + "\n";
			erro += "# URL:" + url + "\n";
			erro += "# " + origemErro + ": " + descricaoErro + "\n";
			erro += "# Tempo de resposta: " + tempoResposta + " segundos" + "\n";
			// prettyJson and response are added only when set, so an error before the POST logs
			// just the validation response, if any.
			if (!prettyJson.isEmpty()) {
				erro += "# Dados enviados:" + "\n" + prettyJson;
			}
			if (response != null && !response.isEmpty()) {
				erro += "# Dados recebidos:" + "\n" + response;
			}
			erro += "\t# Resposta: " + respostaSAP + "\n";
			erro += "\t# Data: " + dataSAP + "\n";
			faturasErro.put(fatura.get("IDFatura").toString(), erro);
			financeiroDao.insereLogIntegracaoFatura(erro, tipoAcao, Long.valueOf(fatura.get("IDFatura").toString()),
					idUsuarioTarefasAutomaticas);
		}
	}

	/**
	 * Monta o corpo principal dos dados de integração de pagamento ao SAP
	 * 
	 * @param mapIntegracao
	 * @throws Exception
	 */
	private void geraCorpoMapIntegracao(Map<String, Object> mapIntegracao, Map<String, Object> nota) throws Exception {
		/** Verifica como será pego o CardCode do cliente */
		if (cardCodeDocumento != null && !cardCodeDocumento.isEmpty() && cardCodeDocumento.equals("1")) {
			// With document-based codes, at least one of CNPJ or CPF must be present.
			if ((fatura.get("CNPJ") == null || fatura.get("CNPJ").toString().isEmpty())
					&& (fatura.get("CPF") == null || fatura.get("CPF").toString().isEmpty())) {
				throw new AdapterErrorException(String.format(
						"O cliente da Fatura: %s: nao possui CPF nem CNPJ para integracao.", fatura.get("IDFatura").toString()));
			}
			// CNPJ is preferred. A CPF gets the prefix "C000" and a CNPJ the prefix "C"; for
			// example CPF "123" becomes "C000123".
			if (fatura.get("CNPJ") == null || fatura.get("CNPJ").toString().isEmpty()) {
				mapIntegracao.put("CardCode", String.format("C000%s", fatura.get("CPF")));
			} else {
				mapIntegracao.put("CardCode", String.format("C%s", fatura.get("CNPJ")));
			}
		} else {
			if (fatura.get("IDCliente") == null || fatura.get("IDCliente").toString().isEmpty()) {
				throw new AdapterErrorException(
						String.format("A Fatura: %s: Nao possui IDCliente para integracao.", fatura.get("IDFatura").toString()));
			}
			// Default code: IDCliente 42 becomes "C42".
			mapIntegracao.put("CardCode", String.format("C%s", fatura.get("IDCliente")));
		}
		if (idFilialFixo != null && !idFilialFixo.isEmpty()) {
			mapIntegracao.put("Filial", idFilialFixo);
		} else {
			if (fatura.get("IDFilialSap") == null || fatura.get("IDFilialSap").toString().isEmpty()) {
				throw new AdapterErrorException(
						String.format("A Fatura: %s: Nao possui Filial para integracao.", fatura.get("IDFatura").toString()));
			}
			mapIntegracao.put("Filial", fatura.get("IDFilialSap"));
		}
		// DataPagamento is required before any date logic, which also keeps the later comparison
		// in run from meeting a null.
		if (fatura.get("DataPagamento") == null || fatura.get("DataPagamento").toString().isEmpty()) {
			throw new AdapterErrorException(String.format("A Fatura: %s: Nao possui DataPagamento para integraçao.",
					fatura.get("IDFatura").toString()));
		}
		if (idsFormasCobrancaSomamUmDia != null && idsFormasCobrancaSomamUmDia.size() > 0) {
			/** Verifica se a Forma de Cobrança da fatura é uma das que deve somar um dia */
			/** Converte o ID String para Long */
			if (idsFormasCobrancaSomamUmDia.contains(new Long(fatura.get("IDFormaCobranca").toString()))) {
				// IDFormaCobranca is parsed to Long to match the list. Forms in the list send the
				// next calendar day as yyyy-MM-dd; others send the stored value's toString.
				SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");
				Date diaMaisUm = somaUmDia((Date) fatura.get("DataPagamento"));
				mapIntegracao.put("DataPagamento", ft.format(diaMaisUm));
				mapIntegracao.put("DataLancamento", ft.format(diaMaisUm));
			} else {
				mapIntegracao.put("DataPagamento", fatura.get("DataPagamento").toString());
				mapIntegracao.put("DataLancamento", fatura.get("DataPagamento").toString());
			}
		} else {
			mapIntegracao.put("DataPagamento", fatura.get("DataPagamento").toString());
			mapIntegracao.put("DataLancamento", fatura.get("DataPagamento").toString());
		}
		if (dataVencimentoIgualPagamento != null && dataVencimentoIgualPagamento.equals("1")) {
			// Copies the already shifted payment date.
			mapIntegracao.put("DataVencimento", mapIntegracao.get("DataPagamento"));
		} else {
			if (fatura.get("DataVencimento") == null || fatura.get("DataVencimento").toString().isEmpty()) {
				throw new AdapterErrorException(String.format(
						"A Fatura: %s: Nao possui DataVencimento para integraçao.", fatura.get("IDFatura").toString()));
			}
			mapIntegracao.put("DataVencimento", fatura.get("DataVencimento").toString());
		}
		if (fatura.get("CodigoSap") == null || fatura.get("CodigoSap").toString().isEmpty()) {
			throw new AdapterErrorException(
					String.format("A Fatura: %s: Nao possui CodigoSap para integraçao.", fatura.get("IDFatura").toString()));
		}
		mapIntegracao.put("FormaPagamento", fatura.get("CodigoSap"));
		// Only null is rejected here; an empty NumeroBoleto is accepted.
		if (fatura.get("NumeroBoleto") == null) {
			throw new AdapterErrorException(String.format("A Fatura: %s: Nao possui NumeroBoleto para integraçao.",
					fatura.get("IDFatura").toString()));
		}
		mapIntegracao.put("NumeroBoleto", fatura.get("NumeroBoleto"));
		if (fatura.get("TipoPagamento") == null || fatura.get("TipoPagamento").toString().isEmpty()) {
			throw new AdapterErrorException(String.format(
					"A Fatura: %s: Nao possui TipoPagamento para integraçao.", fatura.get("IDFatura").toString()));
		}
		mapIntegracao.put("Acao", fatura.get("TipoPagamento"));
		// Missing parcel data defaults to 1, so JournalRemarks reads for example "Parcela 2 de 3",
		// or "Parcela 1 de 1" when absent.
		mapIntegracao.put("TotalParcelas", nota.containsKey("QtdeParcela") && nota.get("QtdeParcela") != null
				? nota.get("QtdeParcela") : Integer.valueOf(1));
		mapIntegracao.put("NumeroParcela",
				nota.containsKey("NumeroParcela") && nota.get("NumeroParcela") != null ? nota.get("NumeroParcela")
						: Integer.valueOf(1));
		mapIntegracao.put("JournalRemarks",
				String.format("Parcela %s de %s",
						nota.get("NumeroParcela") != null ? nota.get("NumeroParcela") : Integer.valueOf(1),
						nota.get("QtdeParcela") != null ? nota.get("QtdeParcela") : Integer.valueOf(1)));
		Double multaNeg = Double.valueOf(0);
		Double jurosNeg = Double.valueOf(0);
		Double descontoNeg = Double.valueOf(0);
		Map<String, Object> multaJurosDesconto = null;
		/**
		 * Verifica se a Fatura é de Negociação, caso for faz a soma de juros e multa que vem da negociação
		 */
		if (fatura.get("IsNegociacao") != null && fatura.get("IsNegociacao").toString().equals("1")) {
			// For negotiation invoices, fine, interest and discount come from the negotiation
			// record; null fields count as zero.
			multaJurosDesconto = financeiroDao.findJurosMultaDescontoByFaturaNegociacao(fatura.get("IDFatura").toString());
			multaNeg = multaJurosDesconto.get("Multa") != null
					? Double.parseDouble(multaJurosDesconto.get("Multa").toString())
							: Double.valueOf(0);
			jurosNeg = multaJurosDesconto.get("Juros") != null
					? Double.parseDouble(multaJurosDesconto.get("Juros").toString())
							: Double.valueOf(0);
			descontoNeg = multaJurosDesconto.get("ValorDesconto") != null
					? Double.parseDouble(multaJurosDesconto.get("ValorDesconto").toString())
							: Double.valueOf(0);
		}
		// All header amounts are rounded to two decimals via arredondaValor.
		mapIntegracao.put("MultaJurosNegociacao", arredondaValor(multaNeg + jurosNeg));
		mapIntegracao.put("DescontoNegociacao", arredondaValor(descontoNeg));
		// After configuraValoresPagamentoParcial these are the summed values for partial payments.
		mapIntegracao.put("MultaJurosPagamento", arredondaValor(
				(fatura.get("JurosValorPago") != null ? Double.parseDouble(fatura.get("JurosValorPago").toString())
						: Double.valueOf(0))
						+ (fatura.get("MultaValorPago") != null
								? Double.parseDouble(fatura.get("MultaValorPago").toString())
								: Double.valueOf(0))));
		mapIntegracao.put("DescontoPagamento", fatura.get("DescontoValorPago") != null
				? arredondaValor(Double.parseDouble(fatura.get("DescontoValorPago").toString()))
				: Double.valueOf(0));
		// Runs last because the card entry reads the CardCode set above.
		geraMetodoPagamento(mapIntegracao);
	}

	/**
	 * Gera o map de notas que compõem o pagamento
	 * 
	 * @param nota Nota a ser encerrada
	 * @return map com dados para integração
	 */
	private Map<String, Object> geraMapNotaCompoePagamento(Map<String, Object> nota) throws Exception {
		Map<String, Object> notaCompoePagamento = new HashMap<>();
		/** Regra: Quando o pagamento é parcial */
		if (isPagamentoParcial()) {
			// The final partial payment closes each note with its remaining balance (saldoSAP from
			// validation). Earlier partial payments are prorated; for example, a note of 50 on a
			// 200 base paid 80 gives share 0.25 and a value of 20.00.
			if (isUltimoPagamentoParcial()) {
				System.out.println("isUltimo");
				notaCompoePagamento.put("ValorDocumento", new Double(nota.get("saldoSAP").toString()));
			} else {
				// The base is valorTotalNotaPP when verificaNotaFechada tagged the note, otherwise
				// the invoice Valor.
				notaCompoePagamento
						.put("ValorDocumento",
								calculaValorDocumentoPagamentoParcial(
										nota.containsKey("valorTotalNotaPP") && nota.get("valorTotalNotaPP") != null
												? new Double(nota.get("valorTotalNotaPP").toString())
												: new Double(fatura.get("Valor").toString()),
										new Double(fatura.get("ValorPago").toString()),
										new Double(nota.get("ValorNota").toString()),
										fatura.get("DescontoValorPago") != null
												? Double.parseDouble(fatura.get("DescontoValorPago").toString())
												: Double.valueOf(0)));
			}
		} else {
			/** Pagamento total: usa o valor da nota */
			notaCompoePagamento.put("ValorDocumento", nota.get("ValorNota"));
		}
		// Per-line interest, fine and discount are always "0"; those amounts travel only in the
		// header.
		notaCompoePagamento.put("ValorJuros", "0");
		notaCompoePagamento.put("ValorMulta", "0");
		notaCompoePagamento.put("ValorDesconto", "0");
		/** Encerrando nota */
		if (docEntryCarne != null) {
			// Carnê lines all point to the carnê entry; the last note processed sets
			// idFaturamentoCarne.
			notaCompoePagamento.put("DocEntry", docEntryCarne);
			notaCompoePagamento.put("Tipo", "ADC");
			idFaturamentoCarne = new Long(nota.get("IDFaturamentoMes").toString());
		} else {
			// Non-carnê notes must carry their own document entry, and the line type repeats the
			// rule used during validation.
			if (nota.get("IDDocumentoSap") == null || nota.get("IDDocumentoSap").toString().isEmpty()) {
				throw new AdapterErrorException(String.format(
						"O Faturamento: %s: Nao possui IDDocumentoSap para integraçao.", nota.get("IDFaturamentoMes").toString()));
			}
			notaCompoePagamento.put("DocEntry", nota.get("IDDocumentoSap"));
			notaCompoePagamento.put("Tipo", tipoNotaPagamento(nota.get("DataEmissao").toString(),
					(Date) nota.get("DataLimiteLCMPagamentoSap")));
		}
		return notaCompoePagamento;
	}

	/**
	 * Método para gerar dados do pagamento
	 */
	private void geraMetodoPagamento(Map<String, Object> mapIntegracao) {
		// Requires inforPagamento to be loaded first; its CodigoSap is the account for every
		// channel below.
		String codigoSap = inforPagamento.get("CodigoSap").toString();
		/** Id de integração do pagamento */
		String idPagamentoReceita = pagamentosReceita != null
				? pagamentosReceita.get(0).get("IDPagamentoReceita").toString()
				: "";
		// Entry 0 of pagamentosReceita is the payment reference sent as U_G2_PAGADAPER.
		mapIntegracao.put("U_G2_PAGADAPER", idPagamentoReceita);
		/** Regra das formas de pagamento, baseado nas configurações do cliente. */
		/** Header Recebimento */
		/** Verifica Forma de Pagamento */
		if (fatura.get("IDFormaPagamento") != null && !fatura.get("TipoPagamento").equals("PR")) {
			/** #Dinheiro */
			if (contemID(configuracoes.getDinheiro(), fatura.get("IDFormaPagamento").toString())) {
				// With IDFormaPagamento present and TipoPagamento not "PR", the configured ID
				// lists are tried in order: cash, transfer, card, check. The first match wins, and
				// if none matches no channel fields are set. The chosen channel gets ValorPago and
				// the others are emptied or zeroed.
				mapIntegracao.put("CashAccount", codigoSap);
				mapIntegracao.put("CashSum", fatura.get("ValorPago").toString());
				mapIntegracao.put("PaymentChecks", new ArrayList<>());
				mapIntegracao.put("PaymentCreditCards", new ArrayList<>());
				mapIntegracao.put("TransferAccount", null);
				mapIntegracao.put("TransferSum", 0);
			} else if (contemID(configuracoes.getTransferencia(), fatura.get("IDFormaPagamento").toString())) {
				/** #Transferência */
				mapIntegracao.put("TransferAccount", codigoSap);
				mapIntegracao.put("TransferSum", fatura.get("ValorPago").toString());
				mapIntegracao.put("PaymentChecks", new ArrayList<>());
				mapIntegracao.put("PaymentCreditCards", new ArrayList<>());
				mapIntegracao.put("CashAccount", null);
				mapIntegracao.put("CashSum", 0);
			} else if (contemID(configuracoes.getCartao(), fatura.get("IDFormaPagamento").toString())) {
				/** #Cartão de Crédito */
				mapIntegracao.put("PaymentChecks", new ArrayList<>());
				// Arrays.asList gives a single-entry list whose map can still be edited by the
				// date adjustment in run.
				mapIntegracao.put("PaymentCreditCards", Arrays
						.asList(getMapPagamentoCartao(codigoSap, mapIntegracao.get("CardCode").toString())));
				mapIntegracao.put("CashAccount", null);
				mapIntegracao.put("CashSum", 0);
				mapIntegracao.put("TransferAccount", null);
				mapIntegracao.put("TransferSum", 0);
			} else if (contemID(configuracoes.getCheque(), fatura.get("IDFormaPagamento").toString())) {
				/** #Cheque */
				mapIntegracao.put("PaymentChecks", Arrays.asList(getPagamentoCheque(codigoSap)));
				mapIntegracao.put("PaymentCreditCards", new ArrayList<>());
				mapIntegracao.put("CashAccount", null);
				mapIntegracao.put("CashSum", 0);
				mapIntegracao.put("TransferAccount", null);
				mapIntegracao.put("TransferSum", 0);
			}
		} else if (fatura.get("TipoPagamento").equals("PR") || fatura.get("TipoPagamento").equals("R")) {
			// Reached when IDFormaPagamento is null or TipoPagamento is "PR"; "PR" and "R" are
			// sent as a transfer of ValorPago.
			mapIntegracao.put("TransferAccount", codigoSap);
			mapIntegracao.put("TransferSum", fatura.get("ValorPago").toString());
			mapIntegracao.put("PaymentChecks", new ArrayList<>());
			mapIntegracao.put("PaymentCreditCards", new ArrayList<>());
			mapIntegracao.put("CashAccount", null);
			mapIntegracao.put("CashSum", 0);
		}
	}

	/**
	 * Builds a single-installment card entry for the whole ValorPago, with the customer code as
	 * owner.
	 */
	private Map<String, Object> getMapPagamentoCartao(String codigoSap, String codigoClienteSAP) {
		Map<String, Object> pagamentoCartao = new HashMap<>();
		pagamentoCartao.put("CreditCard", getCodigoBandeira());
		pagamentoCartao.put("CreditAcct", codigoSap);
		// CreditCardNumber carries the authorization code, which must be present.
		pagamentoCartao.put("CreditCardNumber", fatura.get("CodigoAutorizacaoCartao").toString());
		// CardValidUntil is a constant in yyyy-MM-dd form rather than a value read from the
		// invoice.
		pagamentoCartao.put("CardValidUntil", "2027-12-01");
		pagamentoCartao.put("VoucherNum", fatura.get("TIDCartao") != null ? fatura.get("TIDCartao").toString() : "");
		pagamentoCartao.put("OwnerIdNum", codigoClienteSAP);
		pagamentoCartao.put("OwnerPhone", null);
		pagamentoCartao.put("PaymentMethodCode", 1);
		pagamentoCartao.put("NumOfPayments", 1);
		// Raw payment date; run may replace it with the latest emission date.
		pagamentoCartao.put("FirstPaymentDue", fatura.get("DataPagamento").toString());
		pagamentoCartao.put("FirstPaymentSum", fatura.get("ValorPago").toString());
		pagamentoCartao.put("AdditionalPaymentSum", "0.0");
		pagamentoCartao.put("CreditSum", fatura.get("ValorPago").toString());
		pagamentoCartao.put("CreditCur", "R$");
		pagamentoCartao.put("CreditRate", "0.0");
		pagamentoCartao.put("ConfirmationNum", null);
		pagamentoCartao.put("NumOfCreditPayments", 1);
		pagamentoCartao.put("CreditType", "cr_Regular");
		pagamentoCartao.put("SplitPayments", "tNO");
		return pagamentoCartao;
	}

	/**
	 * Builds one check entry for the whole ValorPago. DueDate starts as the raw payment date and
	 * may be replaced in run.
	 */
	private Map<String, Object> getPagamentoCheque(String codigoSap) {
		Map<String, Object> pagamentoCheque = new HashMap<>();
		pagamentoCheque.put("LineNum", 0);
		pagamentoCheque.put("CheckNumber", 1);
		pagamentoCheque.put("DueDate", fatura.get("DataPagamento").toString());
		pagamentoCheque.put("BankCode", "");
		pagamentoCheque.put("Branch", null);
		pagamentoCheque.put("Details", null);
		pagamentoCheque.put("Trnsfrable", "tNO");
		pagamentoCheque.put("CheckSum", fatura.get("ValorPago").toString());
		pagamentoCheque.put("CheckAccount", codigoSap);
		pagamentoCheque.put("AccounttNum", null);
		pagamentoCheque.put("ManualCheck", "tNO");
		pagamentoCheque.put("FiscalID", null);
		pagamentoCheque.put("OriginallyIssuedBy", null);
		pagamentoCheque.put("Endorse", "tNO");
		pagamentoCheque.put("Currency", "R$");
		pagamentoCheque.put("CountryCode", "BR");
		pagamentoCheque.put("CheckAbsEntry", 3);
		pagamentoCheque.put("EndorsableCheckNo", null);
		return pagamentoCheque;
	}

	/** Método que pega o código da bandeira para atribuir o pagamento com cartão */
	private String getCodigoBandeira() {
		// A company-specific brand id is preferred. Without it, IDBandeiraCartao must be present
		// or the parse fails.
		Map<String, Object> mapBandeira = new HashMap<>();
		if (fatura.get("IDBandeiraCartaoEmpresa") != null) {
			mapBandeira = financeiroDao
					.findCodigoBandeiraEmpresaById(new Long(fatura.get("IDBandeiraCartaoEmpresa").toString()));
		} else {
			mapBandeira = financeiroDao.findCodigoBandeiraById(new Long(fatura.get("IDBandeiraCartao").toString()));
		}
		// IsDebito "1" picks the debit code; anything else, including null, picks the credit code.
		if (fatura.get("IsDebito") != null && fatura.get("IsDebito").toString().equals("1")) {
			return mapBandeira.get("CodigoDebitoSap").toString();
		} else {
			return mapBandeira.get("CodigoCreditoSap").toString();
		}
	}

	/**
	 * Seleciona o tipo da nota a ser usado no pagamento
	 * 
	 * @param dataEmissao data de emissão da nota (yyyy-MM-dd)
	 * @param dataLimite  data limite para pagamento como LCM
	 * @return "LCM" se a nota foi emitida até a data limite, senão "NFS"
	 */
	private String tipoNotaPagamento(String dataEmissao, Date dataLimite) {
		try {
			// DateFormat.parse reads only the leading yyyy-MM-dd, so any time part after the date
			// is ignored. Emission strictly after the limit gives "NFS", on or before gives "LCM",
			// and a parse failure gives "NFS".
			Date geracaoNota = formato.parse(dataEmissao);
			if (geracaoNota.after(dataLimite)) {
				return "NFS";
			} else {
				return "LCM";
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return "NFS";
		}
	}

	/**
	 * Verifica se um ID passado existe na lista de IDs de um determinado campo
	 * 
	 * @param idsArray array de IDs do configuração
	 * @param id       id a ser comparado com os IDs da configuração
	 * @return boolean caso possua ou não
	 */
	private boolean contemID(String idsArray, String id) {
		// IDs are split on commas and compared exactly without trimming, so a list "1, 2" matches
		// "1" but not "2".
		String[] ids = idsArray.split(",");
		for (String temp : ids) {
			if (temp.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Método para obter dados de uma nota específica
	 * 
	 * @param tipo     "LCM", "NFS" ou "ADC"
	 * @param docEntry código do documento no SAP
	 */
	private Map<String, String> validaSituacaoPagamento(String tipo, String docEntry)
			throws ClientProtocolException, IOException {
		// Each call overwrites url, tempoResposta, response and respostaSAP, so failure logs show
		// the last validation made. The result always has Documento and Status keys, using "Nao
		// identificada" when the server sent neither letter case.
		HttpClient httpClient = new DefaultHttpClient();
		url = servidorIntegracao.get("URL") + ":" + servidorIntegracao.get("Porta")
				+ "/api/payments/ValidaDocumento?Tipo=" + tipo + "&DocEntry=" + docEntry;
		HttpGet httpGet = new HttpGet(url);
		defineAuthorization(servidorIntegracao, httpGet);
		LocalDateTime antesReq = LocalDateTime.now();
		HttpResponse httpResponse = httpClient.execute(httpGet);
		HttpEntity entity = httpResponse.getEntity();
		LocalDateTime depoisReq = LocalDateTime.now();
		Duration duration = Duration.between(antesReq, depoisReq);
		tempoResposta = Math.abs(duration.getSeconds());
		Map<String, String> resp = new HashMap<>();
		if (entity != null) {
			response = EntityUtils.toString(entity);
			JSONObject resposta = new JSONObject(response);
			httpClient.getConnectionManager().shutdown();
			respostaSAP = new Gson().toJson(resposta);
			if (resposta.has("Documento")) {
				resp.put("Documento", resposta.get("Documento").toString());
			} else if (resposta.has("documento")) {
				resp.put("Documento", resposta.get("documento").toString());
			} else {
				resp.put("Documento", "Nao identificada");
			}
			if (resposta.has("Status")) {
				resp.put("Status", resposta.get("Status").toString());
			} else if (resposta.has("status")) {
				resp.put("Status", resposta.get("status").toString());
			} else {
				resp.put("Status", "Nao identificada");
			}
		} else {
			// A validation call without a body aborts the whole run through the catch block.
			throw new AdapterWarnException("Erro ao integrar os dados de Pagamento ao SAP.\nResposta da requisiçao ao SAP é nula");
		}
		return resp;
	}

	private Double calculaValorDocumentoPagamentoParcial(Double valorTotalFatura, Double valorPago, Double valorNota,
			Double desconto) throws Exception {
		// The note's share is rounded to three decimals before multiplying (paid + discount), and
		// the product is rounded to two. A zero base makes BigDecimal.divide throw
		// ArithmeticException.
		Double percentualNota = arredondaValor3Casas(divideValor(valorNota, valorTotalFatura));
		return arredondaValor(multiplicaValor(valorPago + desconto, percentualNota));
	}

	/**
	 * Keeps only notes whose DAO count of closed records is null or zero, and totals their
	 * ValorNota.
	 */
	private List<Map<String, Object>> verificaNotaFechada(List<Map<String, Object>> notas) {
		Long count = 0L;
		List<Map<String, Object>> novaLista = new ArrayList<>();
		Double valorTotalNotas = Double.valueOf(0);
		for (Map<String, Object> map : notas) {
			count = financeiroDao.findNotaFechadaByDocEntry(map.get("IDDocumentoSap").toString());
			if (count == null || count == 0) {
				novaLista.add(map);
				valorTotalNotas = valorTotalNotas + Double.parseDouble(map.get("ValorNota").toString());
			}
		}
		for (Map<String, Object> map : novaLista) {
			// Every kept note gets the rounded total as valorTotalNotaPP. The maps are changed in
			// place, so the same tag is visible through the caller's original list.
			map.put("valorTotalNotaPP", arredondaValor(valorTotalNotas));
		}
		return novaLista;
	}

	private Double arredondaValor(Double valor) {
		// new BigDecimal(double) keeps the exact binary value, so ties are rare. For example,
		// 2.675 is stored slightly below 2.675 and rounds to 2.67.
		BigDecimal bd = new BigDecimal(valor.doubleValue());
		bd = bd.setScale(2, RoundingMode.HALF_EVEN);
		return bd.doubleValue();
	}

	private Double arredondaValor3Casas(Double valor) {
		BigDecimal bd = new BigDecimal(valor.doubleValue());
		bd = bd.setScale(3, RoundingMode.HALF_EVEN);
		return bd.doubleValue();
	}

	private Double multiplicaValor(Double valor1, Double valor2) throws Exception {
		// BigDecimal.valueOf uses the double's shortest decimal text, and DECIMAL64 keeps 16
		// significant digits.
		return BigDecimal.valueOf(valor1).multiply(BigDecimal.valueOf(valor2), MathContext.DECIMAL64).doubleValue();
	}

	private Double divideValor(Double valor1, Double valor2) throws Exception {
		return BigDecimal.valueOf(valor1).divide(BigDecimal.valueOf(valor2), MathContext.DECIMAL64).doubleValue();
	}

	private Double somaValor(Double valor1, Double valor2) throws Exception {
		// Used by isUltimoPagamentoParcial to add paid and discount without binary drift.
		return BigDecimal.valueOf(valor1).add(BigDecimal.valueOf(valor2), MathContext.DECIMAL64).doubleValue();
	}

	private Boolean isPagamentoParcial() {
		// Partial payment means TipoPagamento "PP".
		return fatura.get("TipoPagamento").toString().equals("PP");
	}

	/**
	 * Sums ValorPago, discount, interest and fine over all receivable payments; each value must
	 * already be a Double for the casts. The invoice's own ValorPago and discount are saved under
	 * ...Total keys first. A second call would store the summed values there.
	 */
	private void configuraValoresPagamentoParcial() {
		Double valorPago = Double.valueOf(0);
		Double desconto = Double.valueOf(0);
		Double juros = Double.valueOf(0);
		Double multa = Double.valueOf(0);
		for (Map<String, Object> pagamento : pagamentosReceita) {
			valorPago += (Double) pagamento.get("ValorPago");
			desconto += (Double) pagamento.get("ValorDescontoPagamento");
			juros += (Double) pagamento.get("ValorJurosPago");
			multa += (Double) pagamento.get("ValorMultaPaga");
		}
		fatura.put("ValorPagoTotal", fatura.get("ValorPago"));
		fatura.put("DescontoValorPagoTotal", fatura.get("DescontoValorPago"));
		fatura.put("ValorPago", valorPago);
		fatura.put("JurosValorPago", juros);
		fatura.put("MultaValorPago", multa);
		fatura.put("DescontoValorPago", desconto);
	}

	/**
	 * Adds one calendar day in the default time zone.
	 */
	private Date somaUmDia(Date data) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(data);
		gc.add(Calendar.DATE, 1);
		return gc.getTime();
	}

	private Boolean isUltimoPagamentoParcial() throws Exception {
		// The last partial payment is detected when the invoice's own payment plus discount
		// reaches Valor. Example: Valor 100, paid 95, discount 5 gives 100 >= 100, so true.
		// ValorPagoTotal exists only after configuraValoresPagamentoParcial.
		Double valorPago = new Double(fatura.get("ValorPagoTotal").toString());
		Double desconto = fatura.get("DescontoValorPagoTotal") != null
				? new Double(fatura.get("DescontoValorPagoTotal").toString())
				: Double.valueOf(0);
		if (somaValor(valorPago, desconto) >= new Double(fatura.get("Valor").toString())) {
			return true;
		}
		return false;
	}

	private Double verificaDesconto() {
		// For non-partial payments the discount is the rounded gap between the notes total and
		// ValorPago; partial payments return 0.
		if (!fatura.get("TipoPagamento").toString().equals("PP")) {
			Double valorPago = new Double(fatura.get("ValorPago").toString());
			Double valor = valorPagoTotalNotas;
			return arredondaValor(valor - valorPago);
		}
		return Double.valueOf(0);
	}

	private void defineAuthorization(Map<String, Object> servidorIntegracaoDto, Object http) {
		// Builds a Basic header from Login and the AES-decrypted Senha bytes, encoded with the
		// platform default charset. The header is set on whichever request type is passed, and
		// nothing is added when either entry is null.
		if (servidorIntegracaoDto.get("Login") != null && servidorIntegracaoDto.get("Senha") != null) {
			String AUTHORIZATION = "Authorization";
			String auth = "Basic " + Base64.getEncoder().encodeToString((servidorIntegracaoDto.get("Login").toString()
					+ ":" + CriptografiaAES.descriptografar((byte[]) servidorIntegracaoDto.get("Senha"))).getBytes());
			if (http instanceof HttpGet) {
				((HttpGet) http).setHeader(AUTHORIZATION, auth);
			}
			if (http instanceof HttpPost) {
				((HttpPost) http).setHeader(AUTHORIZATION, auth);
			}
			if (http instanceof HttpPut) {
				((HttpPut) http).setHeader(AUTHORIZATION, auth);
			}
			if (http instanceof HttpDelete) {
				((HttpDelete) http).setHeader(AUTHORIZATION, auth);
			}
		}
	}
}
