package br.com.meldaria.extensions.reguacobranca;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Interface representando o contexto de execução de uma régua de cobrança.
 * Possibilita acesso aos parâmetros e títulos da régua e registro do log da ação.
 */
public interface ContextoRegua {
  /**
   * Obtém o 'QueryExecutor' utilizado para execução de queries de dados.
   * @return o 'QueryExecutor' das consultas de dados
   */
  public QueryExecutor getQuery();

  /**
   * Obtém parâmetro passado à régua ou à ação específica.
   * @param nomeReferencia nome do campo de referência de um parâmetro
   * @return o valor do parâmetro
   */
  public java.lang.Object getParam(java.lang.String nomeReferencia);

  /**
   * Obtém parâmetro do sistema.
   * @param nomeReferencia nome do campo de referência de um parâmetro
   * @return o valor do parâmetro
   */
  public java.lang.Object getParametroSistema(java.lang.String nomeReferencia);

  /**
   * Recupera os títulos a serem processados nesta ação.
   * @return registros de títulos
   */
  public Collection<Registro> getTitulos();

  /**
   * Registra entrada de log de um título processado pela Régua de Cobrança.
   * @param nufin identificador do título
   * @param status status do registro de log
   * @param mensagem mensagem de log
   */
  public void logTitulo(BigDecimal nufin, boolean status, java.lang.String mensagem);
  
  /**
   * Registra informação de log de execução da ação da Régua de Cobrança.
   * @param msg mensagem de log do estado geral da execução da ação.
   */
  public void logExecucao(java.lang.String msg);
}
