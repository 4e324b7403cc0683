/*
 * Caches one Hibernate SessionFactory per JDBC URL and builds it on first request with the MariaDB
 * driver, the shared login from Configuracoes, autocommit on and zero-based positional parameters.
 * The public no-argument methods serve the main adapter URL, and the package-private URL overloads
 * serve the other adapter databases. shutdown closes a factory and drops it from the map, so a
 * later get builds a fresh one.
 */
package rotinas.adapter.config;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * SessionFactory do banco adapter. Cada banco tem uma SessionFactory, criada uma vez e
 * compartilhada pelas threads da rotina
 */
public class AdapterDatabase {

	/**
	 * A plain HashMap is enough because both methods that touch it are synchronized on the class.
	 */
	private static final Map<String, SessionFactory> sessionFactories = new HashMap<>();

	public static SessionFactory getSessionFactory() {
		return getSessionFactory(Configuracoes.getInstance().getUrlAdapter());
	}

	public static void shutdown() {
		shutdown(Configuracoes.getInstance().getUrlAdapter());
	}

	static synchronized SessionFactory getSessionFactory(String url) {
		SessionFactory sessionFactory = sessionFactories.get(url);
		if (sessionFactory == null) {
			Configuracoes conf = Configuracoes.getInstance();
			sessionFactory = new Configuration()
					.setProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver")
					.setProperty("hibernate.connection.url", url)
					.setProperty("hibernate.connection.username", conf.getLoginBancoAdapter())
					.setProperty("hibernate.connection.password", conf.getPasswordBancoAdapter())
					.setProperty("hibernate.dialect", "org.hibernate.dialect.MariaDB103Dialect")
					/** As DAOs vinculam os parametros "?" a partir de 0 */
					.setProperty("hibernate.query.sql.jdbc_style_params_base", "true")
					.setProperty("hibernate.connection.autocommit", "true")
					.buildSessionFactory();
			sessionFactories.put(url, sessionFactory);
		}
		return sessionFactory;
	}

	static synchronized void shutdown(String url) {
		SessionFactory sessionFactory = sessionFactories.remove(url);
		if (sessionFactory != null) {
			sessionFactory.close();
		}
	}
}
