/*
 * Same per-URL cache as AdapterDatabase, keyed by the financeiro URL from Configuracoes.
 */
package rotinas.adapter.config;

import org.hibernate.SessionFactory;

/**
 * SessionFactory do banco adapter financeiro
 */
public class AdapterFinanceiroDatabase {

	public static SessionFactory getSessionFactory() {
		return AdapterDatabase.getSessionFactory(Configuracoes.getInstance().getUrlAdapterFinanceiro());
	}

	public static void shutdown() {
		AdapterDatabase.shutdown(Configuracoes.getInstance().getUrlAdapterFinanceiro());
	}
}
