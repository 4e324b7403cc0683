/*
 * Builds HTML e-mail reports about payment integration runs and sends them to a recipient list
 * read from configuration. Three private builders share one style header and each returns a
 * complete HTML page, or null if building it throws. The public send methods skip sending when the
 * page is null and otherwise pass it to sendRelatorio, which wraps it in an EmailMessage from the
 * configured sender. Recipients are looked up on every call under the key EMAILS_INTEGRACAO and
 * split on semicolons.
 */
package rotinas.adapter.email;

import adapter.email.EmailMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.AdapterDao;

public class EnvioEmailService {
	/**
	 * Each service instance creates its own e-mail sender and DAO, while the configuration comes
	 * from a shared singleton.
	 */
	private EmailService emailService = new EmailService();
	Configuracoes config = Configuracoes.getInstance();
	private AdapterDao adapterDao = new AdapterDao();
	/**
	 * @return cabecalho html com o estilo usado nos relatorios
	 */
	private String getHeadStyleMessage()
	{
		// The html element opened here is closed by each builder, which appends "</html>" after
		// its own body.
		String headMessage = "<html><head>";
		 String styleMessage = "<style type='text/css'>" + 
				".line:hover {background-color: #E0FFFF;} " +
				"tr td {font-family: arial; vertical-align: center; text-align: center; border:1px solid #598080; text-decoration: none; overflow: hidden;}" +
				"table {width:100%; border-collapse: collapse; border-spacing: 0; border:1px #598080; border-bottom-style:solid;}" +
				".title {font-family: arial; font-size: 31px; font-weight: bold; border:1px solid #598080; background-color: #598080}" +
				".header {font-weight: bold; font-size: 10px; border:1px solid #598080; background-color: #95CECE}" +
				"</style></head>";
		return headMessage+styleMessage;
	}
	
	/**
	 * 
	 * @param faturasIntegradas
	 * @return log de documentos faturados com sucesso
	 */
	private String getMensagemFaturasIntegrados(Map<String,String> faturasIntegradas)
	{
		try {
			String headStyleMessage = getHeadStyleMessage();
			String bodyMessage ="<body><br/>";
			// The total counts map entries, so a map with 3 invoices yields "Total de blocos de
			// Pagamentos = 3".
			bodyMessage += "Total de blocos de Pagamentos = "+faturasIntegradas.size();
			bodyMessage += "<br/><br/><table cellpadding='8'>"
					+ "<tr class='title'><td><img src='http://intranet.example/images/empresa_logo.png' width='160px'/></td>"
					+ "<td colspan='14'><p>Rela&ccedil;&atilde;o da Intre\u00e7\u00e3o de Pagamentos integrados ao SAP</p></td>"
					+ "</tr>"
					+ "<tr class='header'><td>Faturas</td>"
					+ "<td colspan='14'>Nota gerada</td></tr>";
			// One table row per entry, with the key in the first cell and its value spanning the
			// remaining columns; row order follows the map's key iteration order.
			for (String idFatura : faturasIntegradas.keySet()) {
				bodyMessage += "<tr class='line'><td style='font-size: 10px;'>" + idFatura + "</td>";
				bodyMessage += "<td colspan='14' style='font-size: 10px;'>" + faturasIntegradas.get(idFatura) + "</td>";
				bodyMessage += "</tr>";
			}
	        bodyMessage += "</table></body>";
	        return headStyleMessage + bodyMessage + "</html>";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 
	 * @param faturasErro
	 * @return log de documentos faturados com erro
	 */
	private String getMensagemFaturasErro(Map<String, String> faturasErro)
	{
		try {
			String headStyleMessage = getHeadStyleMessage();
			 String bodyMessage ="<body><br/>";
			   bodyMessage += "Total de blocos de Faturas com erro = "+faturasErro.size();
			   bodyMessage+="<br/><br/><table cellpadding='8'>"
			   + "<tr class='title'>"
			   + "<td>"
			   + "<img src='http://intranet.example/images/empresa_logo.png' width='160px'/>"
			   + "</td>"
			   + "<td colspan='14'>"
			   + "<p>Rela&ccedil;&atilde;o dos Pagamentos com erro na integra&ccedil;&atilde;o com o SAP</p>"
			   + "</td>"
			   + "</tr>"
			   + "<tr class='header'>"
			   + "<td>Faturas</td>"
			   + "<td colspan='14'>Resposta</td>"
			   + "</tr>";
		    // Same row layout as the success report, but the second column holds the response text
		    // for each failed invoice.
		    for (String idFatura : faturasErro.keySet())
		    {
		    	bodyMessage += "<tr class='line'><td style='font-size: 10px;'>"+idFatura+"</td>";
		    	bodyMessage += "<td colspan='14' style='font-size: 10px;'>"+faturasErro.get(idFatura)+"</td>";
		        bodyMessage += "</tr>";
		    }
		
		    bodyMessage += "</table></body>";
	
		    return headStyleMessage + bodyMessage + "</html>";	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * monta a mensagem de erro de execucao para envio por e-mail
	 * 
	 * @param mensagemErro
	 * @param dataErro
	 * @return
	 */
	private String getErrorMessage(String mensagemErro, Date dataErro)
	{
		try {
			String headStyleMessage = getHeadStyleMessage();
		    String bodyMessage ="<body><br/><br/><br/>";
		    bodyMessage+="<table cellpadding='8'>"
		    + "<tr class='title'>"
		    + "<td colspan='8'>"
		    + "<img src='http://intranet.example/images/empresa_logo.png' width='160px'/>"
		    + "</td>"
		    + "<td>"
		    + "<p>Erro de Execu&ccedil;&atilde;o Integra&ccedil;&atilde;o com o SAP - Pagamentos</p>"
		    + "</td>"
		    + "</tr>"
		    + "<tr class='header'>"
		    + "<td>Data</td>"
		    + "<td colspan='8'>Erro</td>"
		    + "</tr>";
		    // The error timestamp is written as day/month/year with 24-hour time; a null dataErro
		    // makes format throw, which leads to a null return.
		    DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		    bodyMessage += "<tr class='line'>";
		    bodyMessage += "<td colspan='8' style='font-size: 12px;'>"+formatter.format(dataErro)+"</td>";
		    // The error text is HTML-escaped, so characters such as < or & in the message show
		    // literally instead of breaking the markup.
		    bodyMessage += "<td style='font-size: 12px;'>"+StringEscapeUtils.escapeHtml(mensagemErro)+"</td>";
		    bodyMessage += "</tr>";
		    bodyMessage += "</table></body>";
		    return headStyleMessage + bodyMessage + "</html>";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void sendRelatorioLogSucesso(Map<String,String> faturasIntegradas) throws Exception
	{
		String msg = getMensagemFaturasIntegrados(faturasIntegradas);
		// The recipient lookup runs before the null check, so it happens even when no report is
		// sent; a value of "a;b" yields two recipients.
		final String emails = adapterDao.getConfiguracaoByChave("EMAILS_INTEGRACAO");
		String[] destinos = emails.split(";");
		if(msg!=null)
		{
			String assunto = "[Adapter-SAP] Relatorio de envio de Pagamentos ao SAP";
	        sendRelatorio(assunto,msg, destinos);
		}	
	}
	
	public void sendRelatorioLogErro(Map<String, String> faturaErro) throws Exception
	{
		String msg = getMensagemFaturasErro(faturaErro);
		final String emails = adapterDao.getConfiguracaoByChave("EMAILS_INTEGRACAO");
		String[] destinos = emails.split(";");
		if(msg!=null)
		{
			String assunto = "[Adapter-SAP] ERRO no envio de Pagamentos ao SAP";
	        sendRelatorio(assunto,msg, destinos);
		}			
	}
	
	public void sendRelatorioDeErro(String mensagemErro) throws Exception
	{
		// The error is stamped with the current time at the moment of reporting.
		String msg = getErrorMessage(mensagemErro, new Date());
		if(msg!=null)
		{
			String assunto = "[Adapter-SAP] ERRO no envio de Pagamento ao SAP";
			// Unlike the report methods, the recipient lookup here only happens once a message was
			// built.
			sendRelatorio(assunto, msg, adapterDao.getConfiguracaoByChave("EMAILS_INTEGRACAO").split(";"));
		}
	}
	
	/**
	 * 
	 * @param assunto
	 * @param mensagem
	 * @param destinatarios
	 */
	public void sendRelatorio(String assunto, String mensagem, String[] destinatarios){
		// The sender comes from configuration and an empty attachment array is passed, so every
		// report goes out as a plain HTML body.
		EmailMessage message = new EmailMessage.Builder(config.getRemetenteAdapter())
												.to(destinatarios)
												.subject(assunto)
												.content(mensagem)
												.attachments(new String[0])
												.build();
		
		// Delivery is delegated to EmailService; this method declares no checked exceptions.
		emailService.send(message);
	}
}
