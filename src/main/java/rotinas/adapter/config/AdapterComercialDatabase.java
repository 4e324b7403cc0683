/*
 * Delegates to the AdapterDatabase per-URL cache with the comercial URL, sharing that cache and
 * its locking.
 */
package rotinas.adapter.config;

import org.hibernate.SessionFactory;

/**
 * SessionFactory do banco adapter comercial
 */
public class AdapterComercialDatabase {

	public static SessionFactory getSessionFactory() {
		return AdapterDatabase.getSessionFactory(Configuracoes.getInstance().getUrlAdapterComercial());
	}

	public static void shutdown() {
		AdapterDatabase.shutdown(Configuracoes.getInstance().getUrlAdapterComercial());
	}
}
