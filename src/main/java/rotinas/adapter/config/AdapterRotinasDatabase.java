/*
 * Routes the rotinas URL through the AdapterDatabase cache, so shutdown here closes only that
 * URL's factory.
 */
package rotinas.adapter.config;

import org.hibernate.SessionFactory;

/**
 * SessionFactory do banco adapter rotinas
 */
public class AdapterRotinasDatabase {

	public static SessionFactory getSessionFactory() {
		return AdapterDatabase.getSessionFactory(Configuracoes.getInstance().getUrlAdapterRotinas());
	}

	public static void shutdown() {
		AdapterDatabase.shutdown(Configuracoes.getInstance().getUrlAdapterRotinas());
	}
}
