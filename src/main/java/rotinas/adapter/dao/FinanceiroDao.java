/*
 * Reads and updates the financial database for the SAP payment integration, using native SQL run
 * through Hibernate sessions. findPagamentosIntegracao selects the paid invoices to send. The
 * other finders load the rows tied to one invoice, receipt, card brand, configuration key or SAP
 * document. The update and insert methods record integration status, paid amounts per SAP document
 * and log entries. Every method opens its own session from AdapterFinanceiroDatabase and, on the
 * normal path, closes it before returning, so no session or transaction is shared between calls.
 */
package rotinas.adapter.dao;

import adapter.configuracoes.eNomeParametro;
import adapter.exceptions.AdapterErrorException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import rotinas.adapter.config.AdapterFinanceiroDatabase;
import rotinas.adapter.config.Configuracoes;

public class FinanceiroDao {

    /**
     * Builds the payment query in one of two modes. With a non-null idFatura it looks up that
     * single invoice and ignores parametros. Otherwise it filters by the integration statuses and
     * by whichever optional keys of parametros are present, so parametros must then be non-null.
     * It returns one map per row, keyed by the column aliases of the SELECT list, such as
     * IDFatura, TipoPagamento and CodigoSap.
     */
    public List<Map<String, Object>> findPagamentosIntegracao(Map<String, String> parametros, String idFatura) throws ParseException {
        Session session = null;
        // Filter dates arrive as day-month-year text, parsed with formatoBr and rewritten by
        // formato into the year-month-day form used in the SQL literal.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatoBr = new SimpleDateFormat("dd-MM-yyyy");

        try {
            Configuracoes conf = Configuracoes.getInstance();
            String bdTerceiros = conf.getBdTerceiros();
            String bdComercial = conf.getBdComercial();
            StringBuilder sql = new StringBuilder();
            // Valores dos filtros, vinculados como parâmetros da consulta
            Map<String, String> filtros = new HashMap<String, String>();
            // Stays null in the single-invoice mode, which tells the binding step further down
            // that there is no IN list to set.
            List<String> statusIntegracao = null;

            sql.append(" SELECT DISTINCT fat.IDFatura, fat.IDCliente, fat.DataLancamento, fat.DataVencimento, fat.NumeroBoleto, emp.IDFilialSap, fat.IsNegociacao, ");
            sql.append(" fat.DataPagamento, fat.ValorPago, fat.Valor, fat.MultaValorPago, fat.JurosValorPago, fat.DescontoValorPago, fat.IDFormaPagamento, fat.NumeroDocumento, ");
            sql.append(" fat.CodigoAutorizacaoCartao, fat.TIDCartao, fp.IsDebito, fat.IDBandeiraCartao, fat.IDBandeiraCartaoEmpresa,");
            // Maps the stored payment type to a short code, for example LOJA gives PL and
            // RENEGOCIACAO gives R. Any other value, including NULL, falls to the ELSE branch and
            // yields PR, the same code as RETORNO.
            sql.append(" CASE WHEN fat.TipoPagamento = 'LOJA' THEN 'PL' ");
            sql.append(" WHEN fat.TipoPagamento = 'RETORNO' THEN 'PR' ");
            sql.append(" WHEN fat.TipoPagamento = 'PARCIAL' THEN  'PP' ");
            sql.append(" WHEN fat.TipoPagamento = 'RENEGOCIACAO' THEN  'R' ");
            sql.append(" ELSE 'PR' ");
            sql.append(" END TipoPagamento, ");
            sql.append(" fc.CodigoSap, cli.CPF, cli.CNPJ, fat.IDFormaCobranca, fat.codfat ");
            
            sql.append(" FROM TB_Fatura fat ");
            sql.append(" INNER JOIN TB_FormaCobranca fc ON fat.IDFormaCobranca = fc.IDFormaCobranca ");
            sql.append(" INNER JOIN TB_ContaFinanceira contF ON fc.IDContaFinanceira = contF.IDContaFinanceira ");
            // The schema names come from Configuracoes and qualify tables held in other databases.
            // They are concatenated into the text because identifiers cannot be bound as query
            // parameters.
            sql.append(" INNER JOIN " + bdTerceiros + ".TB_Empresa emp ON contF.IDEmpresa = emp.IDEmpresa ");
            sql.append(" INNER JOIN " + bdComercial + ".TB_Cliente cli ON cli.IDCliente = fat.IDCliente ");
            // These LEFT JOINs can produce several rows for one invoice, for example one per
            // TB_FaturamentoMes row, which is why the SELECT uses DISTINCT to return each invoice
            // once.
            sql.append(" LEFT JOIN TB_FormaPagamento fp ON fp.IDFormaPagamento = fat.IDFormaPagamento ");
            sql.append(" LEFT JOIN TB_FaturamentoMes fm ON fm.IDFatura = fat.IDFatura ");
            sql.append(" LEFT JOIN TB_FaturaParcelamento faturaParcelamento ON faturaParcelamento.IDFatura = fat.IDFatura ");

            // Keeps only invoices that are not cancelled, that have a payment date, and whose
            // collection method has a non-empty SAP code.
            sql.append(" WHERE fat.IsCancelado = 0 AND fat.DataPagamento IS NOT NULL ");
            sql.append(" AND fc.CodigoSap IS NOT NULL AND fc.CodigoSap != '' ");
            // The invoice must reach a note item, either directly through its monthly billing or,
            // for a renegotiated invoice, through the old note item recorded in
            // TB_FaturaParcelamento.
            sql.append(" AND (fm.IDItemNota IS NOT NULL OR faturaParcelamento.IDItemNotaAntiga IS NOT NULL) ");


            if (idFatura != null) {
                sql.append(" AND fat.IDFatura = :idFatura ");
                filtros.put("idFatura", idFatura);
            } else {
                // The statuses are bound as a list, so each element becomes one placeholder inside
                // the IN clause.
                sql.append(" AND fat.IsPagamentoIntegrado IN (:statusIntegracao) ");
                statusIntegracao = valoresLista(parametros.get(eNomeParametro.STATUS_INTEGRACAO_SAP.name()));

                // Each optional filter needs the key to be present with a non-null value. A date
                // that does not match dd-MM-yyyy raises ParseException, which leaves the method
                // uncaught.
                if (parametros.containsKey(eNomeParametro.DATA_PAGAMENTO_INICIO.name()) && parametros.get(eNomeParametro.DATA_PAGAMENTO_INICIO.name()) != null) {
                    // The converted date is written into the SQL as a quoted literal instead of a
                    // bound parameter, so it also shows up in the printed statement.
                    sql.append(" AND fat.DataPagamento >= '" + formato.format(formatoBr.parse(parametros.get(eNomeParametro.DATA_PAGAMENTO_INICIO.name()))) + "' ");
                }
                if (parametros.containsKey(eNomeParametro.DATA_PAGAMENTO_FIM.name()) && parametros.get(eNomeParametro.DATA_PAGAMENTO_FIM.name()) != null) {
                    sql.append(" AND fat.DataPagamento <= '" + formato.format(formatoBr.parse(parametros.get(eNomeParametro.DATA_PAGAMENTO_FIM.name()))) + "' ");
                }
                if (parametros.containsKey(eNomeParametro.NUMERO_DOCUMENTO.name()) && parametros.get(eNomeParametro.NUMERO_DOCUMENTO.name()) != null) {
                    sql.append(" AND fat.NumeroDocumento = :numeroDocumento ");
                    filtros.put("numeroDocumento", parametros.get(eNomeParametro.NUMERO_DOCUMENTO.name()));
                }
                if (parametros.containsKey(eNomeParametro.NUMERO_BOLETO.name()) && parametros.get(eNomeParametro.NUMERO_BOLETO.name()) != null) {
                    sql.append(" AND fat.NumeroBoleto = :numeroBoleto ");
                    filtros.put("numeroBoleto", parametros.get(eNomeParametro.NUMERO_BOLETO.name()));
                }
                if (parametros.containsKey(eNomeParametro.ID_FORMA_COBRANCA.name()) && parametros.get(eNomeParametro.ID_FORMA_COBRANCA.name()) != null) {
                    sql.append(" AND fc.IDFormaCobranca = :idFormaCobranca ");
                    filtros.put("idFormaCobranca", parametros.get(eNomeParametro.ID_FORMA_COBRANCA.name()));
                }
                if (parametros.containsKey(eNomeParametro.ID_CLIENTE.name()) && parametros.get(eNomeParametro.ID_CLIENTE.name()) != null) {
                    sql.append(" AND fat.IDCliente = :idCliente ");
                    filtros.put("idCliente", parametros.get(eNomeParametro.ID_CLIENTE.name()));
                }
                // Uses the same parameter name as the single-invoice mode. Only one of the two
                // branches runs, so the name is bound at most once.
                if (parametros.containsKey(eNomeParametro.ID_FATURA.name()) && parametros.get(eNomeParametro.ID_FATURA.name()) != null) {
                    sql.append(" AND fat.IDFatura = :idFatura ");
                    filtros.put("idFatura", parametros.get(eNomeParametro.ID_FATURA.name()));
                }
            }
            // Rows come back grouped by client in ascending client id.
            sql.append(" ORDER BY fat.IDCliente ASC ");

            // The printed text shows the placeholders, such as :idCliente, and not their bound
            // values.
            System.out.println("sql --> " + sql.toString());
            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            // Every named placeholder added to the SQL must get a value before the query runs. The
            // filtros map and statusIntegracao together cover all of them.
            Query q = session.createSQLQuery(sql.toString());
            for (Map.Entry<String, String> filtro : filtros.entrySet()) {
                q.setParameter(filtro.getKey(), filtro.getValue());
            }
            if (statusIntegracao != null) {
                q.setParameterList("statusIntegracao", statusIntegracao);
            }
            // ALIAS_TO_ENTITY_MAP turns each result row into a map from column alias to value
            // instead of an Object array.
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            List<Map<String, Object>> mapList = q.list();
            session.close();
            return mapList;
        } catch (NoResultException e) {
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Turns a comma-separated status setting into the list bound to the IN clause. Each item is
     * trimmed and one matching pair of surrounding single or double quotes is stripped, and empty
     * items are dropped. For example, 'N', "E" ,, gives the list N, E.
     */
    private static List<String> valoresLista(String valor) {
        List<String> valores = new ArrayList<String>();
        if (valor != null) {
            for (String item : valor.split(",")) {
                String v = item.trim();
                // The length check stops a lone quote character from matching both startsWith and
                // endsWith and being cut to an empty string.
                if (v.length() >= 2 && ((v.startsWith("'") && v.endsWith("'")) || (v.startsWith("\"") && v.endsWith("\"")))) {
                    v = v.substring(1, v.length() - 1);
                }
                if (!v.isEmpty()) {
                    valores.add(v);
                }
            }
        }
        // A null, blank or all-empty setting still produces a one-element list holding null. The
        // IN clause then has a single bound value, and under SQL rules IN (NULL) matches no rows.
        if (valores.isEmpty()) {
            valores.add(null);
        }
        return valores;
    }

    /**
     * Loads the notes behind one invoice. It follows each monthly billing row to its note item,
     * then the note, then the issuing company, which supplies DataLimiteLCMPagamentoSap.
     */
    public List<Map<String, Object>> findNotasFaturamentosIntegracao(String IDFatura) {
        Session session = null;

        try {
            Configuracoes conf = Configuracoes.getInstance();
            String bdTerceiros = conf.getBdTerceiros();
            StringBuilder sql = new StringBuilder();

            sql.append(" SELECT fm.IDFaturamentoMes, fm.IDDocumentoSap, nt.Valor AS 'ValorNota', nt.DataEmissao, emp.DataLimiteLCMPagamentoSap  ");
            sql.append(" FROM TB_FaturamentoMes fm ");
            sql.append(" INNER JOIN TB_ItemNota itn ON fm.IDItemNota = itn.IDItemNota ");
            sql.append(" INNER JOIN TB_Nota nt ON itn.IDNota = nt.IDNota ");
            sql.append(" INNER JOIN " + bdTerceiros + ".TB_Empresa emp ON emp.IDEmpresa = nt.IDEmpresa ");

            sql.append(" WHERE fm.IDFatura = :IDFatura ");
            // Grouping by IDDocumentoSap returns one row per SAP document, even when several
            // billing rows or note items share it.
            sql.append(" GROUP BY fm.IDDocumentoSap ");
            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            Query q = session.createSQLQuery(sql.toString());
            q.setParameter("IDFatura", IDFatura);

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            List<Map<String, Object>> mapList = q.list();
            session.close();
            return mapList;
        } catch (NoResultException e) {
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Same result shape as findNotasFaturamentosIntegracao, plus NumeroParcela and QtdeParcela,
     * but for a renegotiation invoice.
     */
    public List<Map<String, Object>> findNotasFaturamentosFaturaNegociacaoIntegracao(String IDFatura) {
        Session session = null;

        try {

            Configuracoes conf = Configuracoes.getInstance();
            String bdTerceiros = conf.getBdTerceiros();
            StringBuilder sql = new StringBuilder();

            sql.append(" SELECT fm.IDFaturamentoMes, fm.IDDocumentoSap, fp.NumeroParcela, fp.QtdeParcela, nt.Valor AS 'ValorNota', nt.DataEmissao, emp.DataLimiteLCMPagamentoSap");
            sql.append(" FROM TB_FaturaParcelamento fp ");
            // The given IDFatura is the new invoice in TB_FaturaParcelamento. The join goes
            // through IDFaturaAntiga to the billing rows of the invoice it replaced, so the notes
            // found are those of the old invoice.
            sql.append(" INNER JOIN TB_FaturamentoMes fm ON fp.IDFaturaAntiga = fm.IDFatura ");
            sql.append(" INNER JOIN TB_ItemNota itn ON fm.IDItemNota = itn.IDItemNota ");
            sql.append(" INNER JOIN TB_Nota nt ON itn.IDNota = nt.IDNota ");
            sql.append(" INNER JOIN " + bdTerceiros + ".TB_Empresa emp ON emp.IDEmpresa = nt.IDEmpresa ");
            sql.append(" WHERE fp.IDFatura = :IDFatura ");
            sql.append(" GROUP BY fm.IDDocumentoSap ");
            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            Query q = session.createSQLQuery(sql.toString());
            q.setParameter("IDFatura", IDFatura);

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> mapList = q.list();
            session.close();
            return mapList;
        } catch (NoResultException e) {
            e.printStackTrace();
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Totals interest, fine and discount over all installment rows of one renegotiation invoice.
     */
    public Map<String, Object> findJurosMultaDescontoByFaturaNegociacao(String IDFatura) {
        Session session = null;

        try {

            StringBuilder sql = new StringBuilder();
            // An aggregate query without GROUP BY always yields exactly one row, so uniqueResult
            // does not fail on multiple rows. When no installment matches, each SUM is NULL and
            // the map holds three null values instead of being null itself.
            sql.append(" SELECT SUM(fp.Juros) as Juros, SUM(fp.Multa) as Multa, SUM(fp.ValorDesconto) as ValorDesconto");
            sql.append(" FROM TB_FaturaParcelamento fp ");
            sql.append(" WHERE fp.IDFatura = :IDFatura");

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            Query q = session.createSQLQuery(sql.toString());
            q.setParameter("IDFatura", IDFatura);

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            Map<String, Object> map = (Map<String, Object>) q.uniqueResult();

            session.close();
            return map;
        } catch (NoResultException e) {
            e.printStackTrace();
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Finds the financial account's SAP code and the receipt id for a receipt identified by boleto
     * number, generating document and client together. All three must match.
     */
    public Map<String, Object> findCodigoSapContaFinanceiraPagamento(String numeroBoleto, String numeroDocumento, String idCliente) {
        Session session = null;

        try {

            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT cf.CodigoSap, r.IDReceita FROM TB_ContaFinanceira cf ");
            sql.append(" INNER JOIN TB_Receita r ON r.IDContaFinanceira = cf.IDContaFinanceira ");
            sql.append(" WHERE r.NumeroBoleto = :numeroBoleto AND r.DocumentoGerador = :numeroDocumento AND r.IDCliente = :idCliente ");

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            Query q = session.createSQLQuery(sql.toString());
            q.setParameter("numeroBoleto", numeroBoleto);
            q.setParameter("numeroDocumento", numeroDocumento);
            q.setParameter("idCliente", idCliente);

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            List<Map<String, Object>> mapList = q.list();
            session.close();
            // Returns null when nothing matches. When several receipts match, only the first row
            // is kept, and without ORDER BY which row comes first is not fixed.
            return mapList.isEmpty() ? null : mapList.get(0);
        } catch (NoResultException e) {
            e.printStackTrace();
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Gives the same five keys as findNotasFaturamentosIntegracao (IDFaturamentoMes,
     * IDDocumentoSap, ValorNota, DataEmissao, DataLimiteLCMPagamentoSap) but builds them from the
     * billing rows alone, without TB_ItemNota or TB_Nota. The company is reached through the
     * collection method's financial account instead of through a note.
     */
    public List<Map<String, Object>> findDadosParaNotaInexistenteIntegracao(String IDFatura) {
        Session session = null;

        try {
            Configuracoes conf = Configuracoes.getInstance();
            String bdTerceiros = conf.getBdTerceiros();
            StringBuilder sql = new StringBuilder();

            // ValorNota sums value minus discount per SAP document, with a NULL discount counted
            // as zero. For example, rows of 100 with discount 10 and 50 with no discount give 90 +
            // 50 = 140. The billing generation date is aliased as DataEmissao so the key matches
            // the note-based query.
            sql.append(" SELECT fm.IDFaturamentoMes, fm.IDDocumentoSap, SUM(fm.Valor - IFNULL(fm.Desconto,0.0)) AS 'ValorNota', fm.DataGeracaoFaturamento as DataEmissao, emp.DataLimiteLCMPagamentoSap  ");
            sql.append(" FROM TB_FaturamentoMes fm ");
            sql.append(" INNER JOIN TB_FormaCobranca fc ON fc.IDFormaCobranca = fm.IDFormaCobranca ");
            sql.append(" INNER JOIN TB_ContaFinanceira cf ON cf.IDContaFinanceira = fc.IDContaFinanceira ");
            sql.append(" INNER JOIN " + bdTerceiros + ".TB_Empresa emp ON emp.IDEmpresa = cf.IDEmpresa ");
            sql.append(" WHERE fm.IDFatura = :IDFatura ");
            sql.append(" GROUP BY fm.IDDocumentoSap ");
            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            Query q = session.createSQLQuery(sql.toString());
            q.setParameter("IDFatura", IDFatura);

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            List<Map<String, Object>> mapList = q.list();
            session.close();
            return mapList;
        } catch (NoResultException e) {
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Returns every column of the receipt's payments that are still marked 'N', or an empty list
     * when none remain.
     */
    public List<Map<String, Object>> findPagamentosReceita(String idReceita) {
        Session session = null;

        try {

            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT * FROM TB_PagamentoReceita pr ");
            // The 'N' filter matches the one in updatePagamentoReceitaStatusIntegracao, so
            // payments updated there no longer appear here.
            sql.append(" WHERE pr.IDReceita = :idReceita AND pr.IsPagamentoIntegrado = 'N'");

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            Query q = session.createSQLQuery(sql.toString());
            q.setParameter("idReceita", idReceita);

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            List<Map<String, Object>> mapList = q.list();
            session.close();
            return mapList;
        } catch (NoResultException e) {
            e.printStackTrace();
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Looks up the credit and debit SAP codes of a card brand by its id in TB_BandeiraCartao.
     */
    public Map<String, Object> findCodigoBandeiraById(Long idBandeira) {
        Session session = null;

        try {

            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT CodigoCreditoSap, CodigoDebitoSap FROM TB_BandeiraCartao WHERE IDBandeiraCartao = :idBandeira");

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            Query q = session.createSQLQuery(sql.toString());
            q.setParameter("idBandeira", idBandeira);

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            // uniqueResult returns null when no row has this id, so callers get a null map for an
            // unknown brand.
            Map<String, Object> map = (Map<String, Object>) q.uniqueResult();
            session.close();
            return map;
        } catch (NoResultException e) {
            e.printStackTrace();
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Same lookup as findCodigoBandeiraById, but against the company-specific brand table
     * TB_BandeiraCartaoEmpresa and its own id.
     */
    public Map<String, Object> findCodigoBandeiraEmpresaById(Long idBandeira) {
        Session session = null;

        try {

            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT CodigoCreditoSap, CodigoDebitoSap FROM TB_BandeiraCartaoEmpresa WHERE IDBandeiraCartaoEmpresa = :idBandeira");

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            Query q = session.createSQLQuery(sql.toString());
            q.setParameter("idBandeira", idBandeira);

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            Map<String, Object> map = (Map<String, Object>) q.uniqueResult();
            session.close();
            return map;
        } catch (NoResultException e) {
            e.printStackTrace();
            if (session != null) {
                session.close();
            }
            return null;
        }
    }

    /**
     * Writes the given integration status onto one invoice. It runs inside its own transaction,
     * committed before the session closes. Any failure closes the session and is rethrown as
     * AdapterErrorException.
     */
    public void updateFaturaStatusIntegracao(Long IDFatura, String IsPagamentoIntegrado) {
        Session session = null;
        try {
            String sql = "UPDATE TB_Fatura f SET f.IsPagamentoIntegrado = :IsPagamentoIntegrado WHERE f.IDFatura = :IDFatura";

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            Query q = session.createSQLQuery(sql);
            q.setParameter("IDFatura", IDFatura);
            q.setParameter("IsPagamentoIntegrado", IsPagamentoIntegrado);

            // The transaction is begun on the session after the query is prepared and before
            // executeUpdate, so the update runs inside it and is persisted by the commit.
            session.beginTransaction();
            q.executeUpdate();
            session.getTransaction().commit();
            session.close();
        } catch (Exception e) {
            if (session != null) {
                session.close();
            }
            throw new AdapterErrorException("Erro ao atualizar o Status do da Integração da Fatura com o SAP.", e);
        }
    }

    /**
     * Unlike the other status updates, this one takes no status argument and always writes 'N' to
     * the billing row's IsIntegrado.
     */
    public void updateFaturamentoCarneStatusIntegracao(Long idFaturamentoMes) {
        Session session = null;
        try {
            String sql = "UPDATE TB_FaturamentoMes f SET f.IsIntegrado = :IsIntegrado WHERE f.IDFaturamentoMes = :idFaturamentoMes";

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            Query q = session.createSQLQuery(sql);
            q.setParameter("idFaturamentoMes", idFaturamentoMes);
            q.setParameter("IsIntegrado", "N");

            session.beginTransaction();
            q.executeUpdate();
            session.getTransaction().commit();
            session.close();
        } catch (Exception e) {
            if (session != null) {
                session.close();
            }
            throw new AdapterErrorException("Erro ao atualizar o Status do da Integração do faturamento de carne com o SAP.", e);
        }
    }

    /**
     * Changes the status of every payment of the receipt that is still 'N'. Payments already set
     * to another value are left alone, so running it again does not overwrite them.
     */
    public void updatePagamentoReceitaStatusIntegracao(Long IDReceita, String IsPagamentoIntegrado) {
        Session session = null;
        try {
            String sql = "UPDATE TB_PagamentoReceita pr SET pr.IsPagamentoIntegrado = :IsPagamentoIntegrado WHERE pr.IDReceita = :IDReceita AND pr.IsPagamentoIntegrado = 'N'";

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            Query q = session.createSQLQuery(sql);
            q.setParameter("IDReceita", IDReceita);
            q.setParameter("IsPagamentoIntegrado", IsPagamentoIntegrado);

            session.beginTransaction();
            q.executeUpdate();
            session.getTransaction().commit();
            session.close();
        } catch (Exception e) {
            if (session != null) {
                session.close();
            }
            throw new AdapterErrorException("Erro ao atualizar o Status da Integração do Pagamento Receita com o SAP.", e);
        }
    }

    /**
     * Inserts one integration log row for an invoice. DataLog is filled by the database's NOW(),
     * not by the application clock.
     */
    public void insereLogIntegracaoFatura(String acao, String tipoAcao, Long IDFatura, Long idUsuario) {
        Session session = null;
        try {
            String sql = "INSERT INTO TB_LogIntegracaoFatura (Acao, TipoAcao, DataLog, IDFatura, IDUsuario) VALUES (?, ?, NOW(), ?, ?)";

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            session.beginTransaction();

            Query q = session.createSQLQuery(sql);
            // Positional indexes start at zero and follow the order of the question marks: action,
            // action type, invoice id, user id.
            q.setParameter(0, acao);
            q.setParameter(1, tipoAcao);
            q.setParameter(2, IDFatura);
            q.setParameter(3, idUsuario);

            q.executeUpdate();
            session.getTransaction().commit();
            session.close();
        } catch (Exception e) {
            if (session != null) {
                session.close();
            }
            throw new AdapterErrorException("Erro ao registrar o Log de integração de faturamento com o SAP", e);
        }
    }

    /**
     * Reads one configuration value by key. It returns null when the key is absent, and query
     * errors propagate to the caller.
     */
    public String getConfiguracaoFinanceiroByChave(String chave) throws Exception {
        Session session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
        String sql = "SELECT ValorConfiguracao FROM TB_Configuracoes WHERE ChaveConfiguracao = :chave";

        Query q = session.createSQLQuery(sql);
        q.setParameter("chave", chave);

        // uniqueResult fails if the key appears in more than one row.
        String resultado = (String) q.uniqueResult();
        session.close();
        return resultado;
    }

    /**
     * Checks whether TB_NotaFechadaSAP exists in the financial schema. It returns the table name
     * when it does and null otherwise.
     */
    public String verificaSeTabelaNotaFechadaExiste() {
        Configuracoes conf = Configuracoes.getInstance();
        // The financial schema name is derived from the third-party one by replacing "terceiros"
        // with "financeiro". For example, app_terceiros becomes app_financeiro. If the configured
        // name lacks that text, it is used unchanged.
        String bdFinanceiro = conf.getBdTerceiros().replace("terceiros", "financeiro");
        try {
            Session session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            String sql = "SELECT table_name FROM INFORMATION_SCHEMA.TABLES WHERE table_schema = :schema AND table_name like'TB_NotaFechadaSAP'";

            Query q = session.createSQLQuery(sql);
            q.setParameter("schema", bdFinanceiro);
            String resultado = (String) q.uniqueResult();
            session.close();
            return resultado;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts closed-note rows for a DocEntry, giving 0 when there are none and null if the query
     * fails.
     */
    public Long findNotaFechadaByDocEntry(String DocEntry) {
        try {
            Session session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            String sql = "SELECT COUNT(*) FROM TB_NotaFechadaSAP WHERE DocEntry = :DocEntry ";

            Query q = session.createSQLQuery(sql);
            q.setParameter("DocEntry", DocEntry);

            // The count is converted through its string form because the numeric type returned by
            // the driver is not fixed by this code.
            Long resultado = new Long(q.uniqueResult().toString());
            session.close();
            return resultado;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the carne DocEntry for a codfat, or null when there is no row or the query fails.
     */
    public String findDocEntryCarneByCodFat(String codfat) {
        try {
            Session session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            // TRIM applies only to the stored column, so stored values padded with spaces still
            // match. The codfat argument is compared as given.
            String sql = "SELECT DocEntry FROM TB_FaturaCarneSAP WHERE TRIM(Codfat) = :codfat ";

            Query q = session.createSQLQuery(sql);
            q.setParameter("codfat", codfat);

            String resultado = (String) q.uniqueResult();
            session.close();
            return resultado;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the amount already recorded as paid for one SAP document. It returns null when the
     * document has no row.
     */
    public Double findControlePagamentoByDocumentoSap(String idDocumentoSap) {
        Session session = null;
        try {
            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();

            String sql = "SELECT ValorPagoNota FROM TB_ControlePagamentoSAP WHERE IDDocumentoSAP = :idDocumentoSap ";

            Query q = session.createSQLQuery(sql);
            q.setParameter("idDocumentoSap", idDocumentoSap);

            Double resultado = (Double) q.uniqueResult();
            session.close();
            return resultado;
        } catch (NoResultException e) {
            return null;
        } catch (Exception e) {
            if (session != null) {
                session.close();
            }
            e.printStackTrace();
            throw new AdapterErrorException("Erro ao buscar pagamento na tabela Controle de pagamento.", e);
        }
    }

    /**
     * Overwrites the paid amount of an existing SAP document row and stamps the change time. When
     * no row exists for the document, the update changes nothing, so the first amount has to go
     * through insertControlePagamentoSAP.
     */
    public void updateControlePagamentoSAP(String idDocumentoSap, Double valor) {
        Session session = null;
        try {
            String sql = "UPDATE TB_ControlePagamentoSAP c SET c.ValorPagoNota = :valor, DataUltimaAlteracao = :dataAlteracao WHERE c.IDDocumentoSAP = :idDocumentoSap";

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            Query q = session.createSQLQuery(sql);
            q.setParameter("valor", valor);
            // The timestamp comes from the application's clock through new Date(), not from the
            // database.
            q.setParameter("dataAlteracao", new Date());
            q.setParameter("idDocumentoSap", idDocumentoSap);

            session.beginTransaction();
            q.executeUpdate();
            session.getTransaction().commit();
            session.close();
        } catch (Exception e) {
            if (session != null) {
                session.close();
            }
            e.printStackTrace();
            throw new AdapterErrorException("Erro ao atualizar o Controle de pagamento.", e);
        }
    }

    /**
     * Adds a new control row holding the paid amount of a SAP document, stamped with the current
     * application time. Failures close the session and are rethrown as AdapterErrorException.
     */
    public void insertControlePagamentoSAP(String idDocumentoSap, Double valor) {
        Session session = null;
        try {
            String sql = "INSERT INTO TB_ControlePagamentoSAP"
                    + "(DataUltimaAlteracao, IDDocumentoSAP, ValorPagoNota)"
                    + " VALUES (:dataAlteracao, :idDocumentoSap, :valor)";

            session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
            Query q = session.createSQLQuery(sql);
            q.setParameter("valor", valor);
            // Named parameters can be bound in any order. Only the names have to match the
            // placeholders in the VALUES list.
            q.setParameter("dataAlteracao", new Date());
            q.setParameter("idDocumentoSap", idDocumentoSap);

            session.beginTransaction();
            q.executeUpdate();
            session.getTransaction().commit();
            session.close();
        } catch (Exception e) {
            if (session != null) {
                session.close();
            }
            e.printStackTrace();
            throw new AdapterErrorException("Erro ao inserir na controle de pagamento.", e);
        }
    }
}
