/*
 * Batch entry point that sends payments to an SAP integration server. It reads the run parameters,
 * checks that the server address and the enabling flag are configured, loads the invoices to send,
 * and hands each one to a SapServiceRunnable on a fixed-size thread pool. The workers record their
 * outcomes in two synchronized maps shared with main, and those maps are emailed as success and
 * error reports once the pool has drained. The control record is closed as FINALIZADO or ERRO,
 * every database pool is shut down, and the JVM then exits with status 0 whatever the outcome.
 */
package rotinas.adapter;

import adapter.configuracoes.eStatusControle;
import adapter.exceptions.AdapterErrorException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import rotinas.adapter.config.AdapterComercialDatabase;
import rotinas.adapter.config.AdapterDatabase;
import rotinas.adapter.config.AdapterFinanceiroDatabase;
import rotinas.adapter.config.AdapterRotinasDatabase;
import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.AdapterDao;
import rotinas.adapter.dao.ComercialDao;
import rotinas.adapter.dao.FinanceiroDao;
import rotinas.adapter.email.EnvioEmailService;

public class IntegracaoSapPagamentoMain
{
  public static final Logger LOGGER = Logger.getLogger(IntegracaoSapPagamentoMain.class.getName());
  public static StringWriter sw = new StringWriter();
  public static PrintWriter pw = new PrintWriter(sw);
  
  // ENVIO DE EMAIL
  private static EnvioEmailService envioEmailService = new EnvioEmailService();

  public static void main(String[] args)
    throws Exception
  {
    LocalDateTime inicio = LocalDateTime.now();
    String idControleExecucaoS = null;
    String idFatura = null;
    
    // "-1" followed by an invoice id starts a one-off run with no control record, e.g.
    // {"-1","987"} gives control id "-1" and idFatura "987", while {"42"} gives control id "42"
    // and a null idFatura.
    if ((args.length >= 2) && (args[0].equals("-1")))
    {
      idControleExecucaoS = "-1";
      idFatura = args[1];
    }
    else
    {
      idControleExecucaoS = args[0];
    }
    
    Long idControleExecucaoRotina = null;
    
    // Both maps are filled concurrently by the worker threads, which is why they are wrapped as
    // synchronized maps. The finally block reads them to decide which reports to send.
    Map<String, String> faturasIntegrados = Collections.synchronizedMap(new HashMap<>());
    Map<String, String> faturasErro = Collections.synchronizedMap(new HashMap<>());
    
    LOGGER.info("Inicio do envio de Pagamento para o SAP");
    try
    {
      // The parse happens inside the try, so a non-numeric id goes to the catch with
      // idControleExecucaoRotina still null, and no control record is updated.
      idControleExecucaoRotina = Long.parseLong(idControleExecucaoS);
      
      Map<String, String> parametros = null;
      // For -1 no parameters are loaded, so parametros stays null when it is passed to
      // findPagamentosIntegracao.
      if (idControleExecucaoRotina != -1L) {
        parametros = Controle.getParametrosRotina(idControleExecucaoRotina);
      }
      System.out.println("===================== INICIO ======================");
      
      AdapterDao adapterDao = new AdapterDao();
      FinanceiroDao financeiroDao = new FinanceiroDao();
      ComercialDao comercialDao = new ComercialDao();
      Configuracoes conf = Configuracoes.getInstance();
      
      // numeroThreads must hold an integer; when it is missing or not numeric, Integer.parseInt
      // throws NumberFormatException and the run goes to the error path.
      ExecutorService executor = Executors.newFixedThreadPool(Integer.parseInt(conf.getNumeroThreads()));
      
      Map<String, Object> servidorIntegracao = adapterDao.getServidorIntegracaoSap();
      
      // The server map must contain both the URL and Porta keys before any invoice is queued.
      if ((!servidorIntegracao.containsKey("URL")) || (!servidorIntegracao.containsKey("Porta"))) {
        throw new AdapterErrorException("Dados do servidor de integracao nao encontrados.");
      }

      Long idUsuarioTarefasAutomaticas = Long.parseLong(comercialDao.getConfiguracaoComercialByChave("ID_USUARIO_TAREFAS_AUTOMATICAS"));
      String integraSap = financeiroDao.getConfiguracaoFinanceiroByChave("INTEGRA_PAGAMENTO_SAP");
      
      // Only a null value or "0" disables the integration; any other value lets the run continue.
      if ((integraSap == null) || (integraSap.equals("0"))) {
        throw new AdapterErrorException("Integracao de Pagamentos esta desabilitado.");
      }
      
      List<Map<String, Object>> listaFaturas = financeiroDao.findPagamentosIntegracao(parametros, idFatura);
      System.out.println("Quantidade de Faturas a serem integradas: " + listaFaturas.size());
      
      String cardCodeDocumento = comercialDao.getConfiguracaoComercialByChave("CARDCODE_DOCUMENTO_INTEGRACAO_CLIENTES_SAP");
      String idFilialFixo = financeiroDao.getConfiguracaoFinanceiroByChave("IDFILIAL_FIXO_INTEGRACAO_PAGAMENTO_SAP");
      String dataVencimentoIgualPagamento = financeiroDao.getConfiguracaoFinanceiroByChave("DATA_VENCIMENTO_IGUAL_DATA_PAGAMENTO_INTEGRACAO_PAGAMENTO_SAP");
      String idsFormasCobrancaSomaUmDiaPagamento = financeiroDao.getConfiguracaoFinanceiroByChave("IDS_FORMA_COBRANCA_SOMA_UM_DIA_DATA_PAGAMENTO_INTEGRACAO_PAGAMENTO_SAP");
      String verificaNotaFechada=financeiroDao.verificaSeTabelaNotaFechadaExiste();
      
      List<Long> idsFormasCobrancaSomamUmDia = null;
      // A comma-separated list such as "3,7" becomes [3, 7]. A null or empty setting leaves the
      // list null rather than empty, and an entry with spaces such as "3, 7" throws
      // NumberFormatException.
      if ((idsFormasCobrancaSomaUmDiaPagamento != null) && (!idsFormasCobrancaSomaUmDiaPagamento.isEmpty()))
      {
        idsFormasCobrancaSomamUmDia = new ArrayList<>();
        for (String id : idsFormasCobrancaSomaUmDiaPagamento.split(","))
        {
          idsFormasCobrancaSomamUmDia.add(new Long(id));
        }
      }
      
      // Every task receives the same financeiroDao, conf and result maps. The final flag is true
      // only when the nota-fechada check returned a non-empty string.
      for (Map<String, Object> fatura : listaFaturas)
      {
        executor.execute(new SapServiceRunnable(fatura, faturasIntegrados, faturasErro, financeiroDao, 
          servidorIntegracao, idUsuarioTarefasAutomaticas, conf, cardCodeDocumento, idFilialFixo, 
          idsFormasCobrancaSomamUmDia, dataVencimentoIgualPagamento, verificaNotaFechada!=null &&  !verificaNotaFechada.isEmpty()));
      }
      
      // shutdown stops new submissions, and awaitTermination with Long.MAX_VALUE nanoseconds waits
      // in practice until every queued task has run, so FINALIZADO is recorded only after all
      // workers finish.
      executor.shutdown();
      executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
      
      System.out.println("===================== FIM ======================");
      
      LocalDateTime fim = LocalDateTime.now();
      Duration duration = Duration.between(inicio, fim);
      // Whole seconds are later divided by 60.0 for the log, e.g. 90 s is logged as 1.5 min.
      long tempoResposta = Math.abs(duration.getSeconds());
      
      Controle.finalizaControleExecucaoRotina(idControleExecucaoRotina, eStatusControle.FINALIZADO);
      LOGGER.info("============================================> TEMPO TOTAL = " + tempoResposta / 60.0 + " min");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      LOGGER.info("ERRO = " + e.getMessage());
      
      // The id is null only when parsing the first argument failed.
      if (idControleExecucaoRotina != null) {
        Controle.finalizaControleExecucaoRotina(idControleExecucaoRotina, eStatusControle.ERRO);
      }
      // Falls back to the cause's text when the exception carries no message.
      envioEmailService.sendRelatorioDeErro(e.getMessage() != null ? e.getMessage() : e.getCause().toString());
    }
    finally
    {
      // The reports are sent in finally, so invoices already processed are still reported after an
      // error. A failure while sending is only printed, so the database shutdown that follows
      // still runs.
      try
      {
        if (faturasIntegrados.size() > 0) {
          envioEmailService.sendRelatorioLogSucesso(faturasIntegrados);
        }
        if (faturasErro.size() > 0) {
          envioEmailService.sendRelatorioLogErro(faturasErro);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      AdapterFinanceiroDatabase.shutdown();
      AdapterRotinasDatabase.shutdown();
      AdapterComercialDatabase.shutdown();
      AdapterDatabase.shutdown();
      
      // Exits with status 0 on the error path too, after the pools above are shut down.
      System.exit(0);
    }
  }
}
