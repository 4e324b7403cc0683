/*
 * Loads key-value settings from a conf.properties file in the directory that holds the classpath
 * entry, and exposes each key through its own getter. getInstance caches a single instance after
 * the first successful load. Each getter returns the raw string, or null when the key is absent,
 * so converting a value such as numeroThreads to a number is left to the caller.
 */
package rotinas.adapter.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import rotinas.adapter.exception.ErrorException;

public class Configuracoes
{
  private Properties props = new Properties();
  /**
   * Created lazily by getInstance and shared by every later caller.
   */
  private static Configuracoes configuracoes = null;

  /**
   * The whole java.class.path value is treated as one file path, e.g. "/opt/rotina/app.jar"
   * resolves to "/opt/rotina/conf.properties". Any failure to locate or read the file is wrapped
   * in ErrorException, so construction fails instead of producing an empty configuration.
   */
  public Configuracoes()
  {
    try
    {
      File f = new File(System.getProperty("java.class.path"));
      File dir = f.getAbsoluteFile().getParentFile();
      String path = dir.toString();
      this.props.load(new FileInputStream(path + File.separator + "conf.properties"));
    }
    catch (Exception e)
    {
      throw new ErrorException("Nao foi possivel abrir o arquivo de configuracoes", e);
    }
  }
  
  /**
   * The first call reads the file and later calls return the same object. If the constructor
   * throws, the field stays null and the next call tries the load again.
   */
  public static Configuracoes getInstance()
  {
    if (configuracoes == null) {
      configuracoes = new Configuracoes();
    }
    return configuracoes;
  }

  public String getUrlAdapterFinanceiro()
  {
    return this.props.getProperty("urlAdapterFinanceiro");
  }

  public String getUrlAdapterComercial()
  {
    return this.props.getProperty("urlAdapterComercial");
  }
  
  public String getUrlAdapterTerceiros()
  {
    return this.props.getProperty("urlAdapterTerceiros");
  }

  public String getUrlAdapterRotinas()
  {
    return this.props.getProperty("urlAdapterRotinas");
  }
  
  public String getUrlAdapter()
  {
    return this.props.getProperty("urlAdapter");
  }

  public String getLoginBancoAdapter()
  {
    return this.props.getProperty("loginBancoAdapter");
  }

  public String getPasswordBancoAdapter()
  {
    return this.props.getProperty("passwordBancoAdapter");
  }

  public String getLoginEmailAdapter()
  {
    return this.props.getProperty("loginEmailAdapter");
  }

  public String getSenhaEmailAdapter()
  {
    return this.props.getProperty("senhaEmailAdapter");
  }

  public String getRemetenteAdapter()
  {
    return this.props.getProperty("remetenteAdapter");
  }

  public String getIdsFormasCobrancaFaturas()
  {
    return this.props.getProperty("idsFormasCobrancaFaturas");
  }
  
  public String getIdEmpresaNota()
  {
    return this.props.getProperty("idEmpresaNota");
  }

  public String getHostSMTP()
  {
    return this.props.getProperty("hostSMTP");
  }

  public String getPortaSMTP()
  {
    return this.props.getProperty("portaSMTP");
  }

  public String getDebugSMTP()
  {
    return this.props.getProperty("debugSMTP");
  }

  public String getTlsSMTP()
  {
    return this.props.getProperty("tlsSMTP");
  }
  
  public String getDestinatarioEmailsErros()
  {
    return this.props.getProperty("destinatarioEmailsErros");
  }

  /**
   * Returned as text; the main routine parses it with Integer.parseInt to size its thread pool.
   */
  public String getNumeroThreads()
  {
    return this.props.getProperty("numeroThreads");
  }

  public String getBdTerceiros()
  {
    return this.props.getProperty("bdTerceiros");
  }
  
  public String getBdComercial()
  {
    return this.props.getProperty("bdComercial");
  }
  
  public String getDinheiro()
  {
    return this.props.getProperty("dinheiro");
  }
  
  public String getCartao()
  {
    return this.props.getProperty("cartao");
  }
  
  public String getCheque()
  {
    return this.props.getProperty("cheque");
  }
  
  public String getTransferencia()
  {
    return this.props.getProperty("transferencia");
  }
  
  public String getDataTipoMetodo()
  {
    return this.props.getProperty("dataTipoMetodo");
  }
  
  /**
   * Read from the key banco_gateway, which uses underscores unlike the camel-case keys of the
   * other getters.
   */
  public String getBancoGateway()
  {
    return this.props.getProperty("banco_gateway");
  }

  public String getChaveCriptografia()
  {
    return this.props.getProperty("chaveCriptografia");
  }

}
