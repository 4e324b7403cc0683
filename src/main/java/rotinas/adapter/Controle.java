/*
 * Reads a routine run's parameters from the control database into a name-to-value map and, in the
 * same call, marks that run as executing under the current process id.
 * finalizaControleExecucaoRotina records the run's final status and end time, so a run is expected
 * to call getParametrosRotina at start and finalizaControleExecucaoRotina when it finishes.
 */
package rotinas.adapter;

import adapter.configuracoes.eStatusControle;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rotinas.adapter.dao.RotinasDao;

public class Controle {

  /**
   * Each row becomes one entry keyed by NomeParametro, so a repeated name keeps the value of the
   * last row read. The status update afterwards sets EM_EXECUCAO, the PID and DataInicio.
   */
  public static Map<String, String> getParametrosRotina(Long idControleExecucaoRotina) {
    Map<String, String> parametros = new HashMap<>();

    RotinasDao rotinaDao = new RotinasDao();
    List<Map<String, String>> parametrosList = rotinaDao.findParametrosControleExecucaoRotina(idControleExecucaoRotina);
    System.out.println(parametrosList);

    for (Map<String, String> parametro : parametrosList) {
      parametros.put(parametro.get("NomeParametro"), parametro.get("ValorParametro"));
    }

    rotinaDao.updateStatusPidControle(idControleExecucaoRotina, getPID(),
        eStatusControle.EM_EXECUCAO);
    rotinaDao = null;
    parametrosList = null;
    return parametros;
  }

  public static void finalizaControleExecucaoRotina(Long idControleExecucaoRotina,
      eStatusControle status) {
    RotinasDao rotinaDao = new RotinasDao();
    rotinaDao.updateStatusAndDataFimControle(idControleExecucaoRotina, status);
    rotinaDao = null;
  }

  /**
   * Takes the part of the runtime name before the first '@', e.g. "12345@host" gives 12345; a
   * prefix that is not numeric makes Long.parseLong throw NumberFormatException.
   */
  private static long getPID() {
    String processName = ManagementFactory.getRuntimeMXBean().getName();
    return Long.parseLong(processName.split("@")[0]);
  }

}
