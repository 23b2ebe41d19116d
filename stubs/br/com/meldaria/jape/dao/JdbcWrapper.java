/*
 * Stand-in, not the real class: the ERP's own data-access class, which the ERP hands to business
 * rules through ContextoRegra.getJdbcWrapper(). The ERP is the host and is not part of this
 * project; this empty class only lets the extension contracts compile.
 */
package br.com.meldaria.jape.dao;

public class JdbcWrapper {
}
