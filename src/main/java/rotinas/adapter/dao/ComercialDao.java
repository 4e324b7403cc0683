/*
 * Reads TB_Configuracoes in the comercial database through the query shared with AdapterDao.
 */
package rotinas.adapter.dao;

import rotinas.adapter.config.AdapterComercialDatabase;

public class ComercialDao {

    public String getConfiguracaoComercialByChave(String chave) {
        return AdapterDao.getConfiguracao(AdapterComercialDatabase.getSessionFactory(), chave);
    }
}
