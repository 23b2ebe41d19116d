package br.com.meldaria.extensions.reguacobranca;

/**
 * Interface para implementações de ações executadas pela Régua de Cobrança.
 * 
 * @see ContextoRegua
 */
public interface AcaoReguaCobranca {

  /**
   * Executa a ação da Régua de Cobrança.
   * 
   * @param ctx o contexto da régua de cobrança executada, contendo informações
   *            necessárias para a execução da ação
   * @throws Exception se ocorrer erro durante a execução da ação
   * 
   * @see ContextoRegua
   */
  public void execute(ContextoRegua ctx) throws Exception;

}
