/*
 * Runs native SQL against TB_ControleExecucaoRotina and TB_ParametroExecucaoRotina through
 * sessions from AdapterRotinasDatabase. Each method opens its own session and closes it after the
 * statement runs. The update methods wrap their statement in a transaction and commit it, and they
 * catch every exception by printing its stack trace, so callers never see a failed update. Query
 * rows come back as maps keyed by column alias through ALIAS_TO_ENTITY_MAP.
 */
package rotinas.adapter.dao;

import adapter.configuracoes.eStatusControle;

import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import rotinas.adapter.config.AdapterRotinasDatabase;

public class RotinasDao {

	/**
	 * uniqueResult yields null when no row matches. If more than one row matches, Hibernate throws
	 * NonUniqueResultException, which this catch does not handle.
	 */
	public Map<String, Object> findControleExecucaoRotina(Long idControleExecucaoRotina) {
		Map<String, Object> map;
		String sql = "SELECT * FROM TB_ControleExecucaoRotina WHERE IDControleExecucaoRotina =  ?";
		try {
			Session session = AdapterRotinasDatabase.getSessionFactory().openSession();
			Query q = session.createSQLQuery(sql);
			q.setParameter(0, idControleExecucaoRotina);
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			map = (Map<String, Object>) q.uniqueResult();
			session.close();
		} catch (NoResultException e) {
			return null;
		}
		return map;
	}

	/**
	 * Atualiza o status
	 * 
	 * @param idControleExecucaoRotina
	 * @param statusControle
	 */
	public void updateStatusControle(Long idControleExecucaoRotina, eStatusControle statusControle) {
		// Positional parameters are indexed from 0, and the status is stored as the enum
		// constant's name, e.g. "EM_EXECUCAO".
		String sql = "UPDATE TB_ControleExecucaoRotina SET `Status` = ? WHERE IDControleExecucaoRotina = ?";
		try {
			Session session = AdapterRotinasDatabase.getSessionFactory().openSession();
			session.beginTransaction();
			Query q = session.createSQLQuery(sql);
			q.setParameter(0, statusControle.name());
			q.setParameter(1, idControleExecucaoRotina);
			q.executeUpdate();
			session.getTransaction().commit();
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Atualiza o status e a data fim do controle
	 * 
	 * @param idControleExecucaoRotina
	 * @param statusControle
	 */
	public void updateStatusAndDataFimControle(Long idControleExecucaoRotina, eStatusControle statusControle) {
		// DataFim comes from the database's NOW(), so it follows the database server's clock
		// rather than the JVM's.
		String sql = "UPDATE TB_ControleExecucaoRotina SET `Status` = :status, DataFim = NOW() WHERE IDControleExecucaoRotina = :idControleExecucaoRotina";
		try {
			Session session = AdapterRotinasDatabase.getSessionFactory().openSession();
			session.beginTransaction();
			Query q = session.createSQLQuery(sql);
			q.setParameter("status", statusControle.name());
			q.setParameter("idControleExecucaoRotina", idControleExecucaoRotina);
			q.executeUpdate();
			session.getTransaction().commit();
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Atualiza o pid e status
	 * 
	 * @param idControleExecucaoRotina
	 * @param pid
	 * @param statusControle
	 */
	public void updateStatusPidControle(Long idControleExecucaoRotina, Long pid, eStatusControle statusControle) {
		// Besides status and PID, this sets DataInicio, so the recorded start time is the moment
		// Controle reads the run parameters.
		String sql = "UPDATE TB_ControleExecucaoRotina SET `Status` = :status, PID = :pid, DataInicio = NOW() WHERE IDControleExecucaoRotina = :idControleExecucaoRotina";
		try {
			Session session = AdapterRotinasDatabase.getSessionFactory().openSession();
			Query q = session.createSQLQuery(sql);
			session.beginTransaction();
			q.setParameter("status", statusControle.name());
			q.setParameter("pid", pid);
			q.setParameter("idControleExecucaoRotina", idControleExecucaoRotina);
			q.executeUpdate();
			session.getTransaction().commit();
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one map per parameter row keyed by column name; Controle reads the NomeParametro and
	 * ValorParametro entries. A run with no parameters yields an empty list.
	 */
	public List<Map<String, String>> findParametrosControleExecucaoRotina(Long idControleRotina) {
		List<Map<String, String>> map;
		String sql = "SELECT * FROM TB_ParametroExecucaoRotina WHERE IDControleExecucaoRotina = ?";
		try {
			Session session = AdapterRotinasDatabase.getSessionFactory().openSession();
			Query q = session.createSQLQuery(sql);
			q.setParameter(0, idControleRotina);
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			System.out.println(q.list());
			map = q.list();
			session.close();
		} catch (NoResultException e) {
			return null;
		}
		return map;
	}

	/**
	 * Busca o usuario que solicitou a execucao da rotina e o nome do arquivo do controle
	 * 
	 * @param banco_gateway - Nome do banco base para TB_Usuario
	 * @param idControleExecucaoRotina
	 * @return Map<String, Object> de retorno usuario solicitação e nome do arquivo
	 */
	public Map<String, Object> findUsuarioSolicitacao(String banco_gateway, Long idControleExecucaoRotina) {
		Map<String, Object> map;
		// banco_gateway is written into the SQL text as a schema prefix rather than bound as a
		// parameter, so it must be a plain schema name.
		String sql = "SELECT usuario.IDUsuario, usuario.NomeUsuario, usuario.EmailUsuario, controle.NomeArquivo FROM TB_ControleExecucaoRotina controle " + " INNER JOIN "
				+ banco_gateway + ".TB_Usuario usuario ON controle.IDUsuario = usuario.IDUsuario " + " WHERE controle.IDControleExecucaoRotina = ? ";
		try {
			Session session = AdapterRotinasDatabase.getSessionFactory().openSession();
			Query q = session.createSQLQuery(sql);
			q.setParameter(0, idControleExecucaoRotina);
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			map = (Map<String, Object>) q.uniqueResult();
			session.close();
		} catch (NoResultException e) {
			return null;
		}
		return map;
	}
}
