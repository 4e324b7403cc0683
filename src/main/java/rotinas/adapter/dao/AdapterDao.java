package rotinas.adapter.dao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;

import rotinas.adapter.config.AdapterDatabase;

public class AdapterDao {

    /**
     * Busca os dados do servidor de integracao do SAP
     *
     * @return URL, Porta, Login e Senha (criptografada); sem URL e Porta quando nao ha servidor cadastrado
     */
    public Map<String, Object> getServidorIntegracaoSap() {
        Session session = AdapterDatabase.getSessionFactory().openSession();
        // LIMIT 1 keeps uniqueResult from failing when there are several rows. With an empty table
        // it returns null.
        String sql = "SELECT URL, Porta, Login, Senha FROM TB_ServidorIntegracaoSap LIMIT 1";

        Query q = session.createSQLQuery(sql);
        // Map keys are the column aliases: URL, Porta, Login, Senha.
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        Map<String, Object> resultado = (Map<String, Object>) q.uniqueResult();
        session.close();
        // Callers get an empty map instead of null, so they must check for each key.
        return resultado != null ? resultado : new HashMap<String, Object>();
    }

    public String getConfiguracaoByChave(String chave) {
        return getConfiguracao(AdapterDatabase.getSessionFactory(), chave);
    }

    /**
     * Busca o valor de uma configuracao na TB_Configuracoes do banco da SessionFactory
     */
    static String getConfiguracao(SessionFactory sessionFactory, String chave) {
        Session session = sessionFactory.openSession();
        String sql = "SELECT ValorConfiguracao FROM TB_Configuracoes WHERE ChaveConfiguracao = :chave";

        Query q = session.createSQLQuery(sql);
        q.setParameter("chave", chave);

        String resultado = (String) q.uniqueResult();
        session.close();
        return resultado;
    }
}
