package br.com.meldaria.extensions.regrasnegocio;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

/**
 * Interface representando o contexto de execução de uma regra de negócio Java.
 * Fornece acesso a informações do contexto da transação, aos dados
 * da nota e métodos utilitários para envio de e-mail e mensagens de erro.
 */
public interface ContextoRegra {

    /**
     * Define o código do usuário de liberação.
     * 
     * @param codUsuLib o código do usuário a ser definido como liberador
     */
    public void setCodUsuLib(Number codUsuLib);

    /**
     * Define a mensagem a ser retornada pela regra de negócio.
     * 
     * @param msg a mensagem a ser definida
     */
    public void setMensagem(String msg);

    /**
     * Define o status de sucesso da execução da regra.
     * 
     * @param sucesso true se a operação foi bem-sucedida, false caso contrário
     */
    public void setSucesso(boolean sucesso);

    /**
     * Obtém o número único (NUNOTA) da nota sendo processada.
     * 
     * @return o número da nota
     */
    public BigDecimal getNunota();

    /**
     * Obtém a sequência do item sendo processado.
     * 
     * @return a sequência do item
     */
    public BigDecimal getSequencia();

    /**
     * Obtém o código do usuário logado.
     * 
     * @return o código do usuário logado
     */
    public BigDecimal getUsuarioLogado();

    /**
     * Obtém o JdbcWrapper utilizado para acesso a dados.
     * 
     * @return o JdbcWrapper para manipulação de dados
     */
    public JdbcWrapper getJdbcWrapper();

    /**
     * Obtém o utilitário para execução de queries SQL.
     * 
     * @return o QueryExecutor para operações de banco de dados
     */
    public QueryExecutor getQuery();

    /**
     * Obtém o valor de um parâmetro do sistema.
     * 
     * @param nome o nome do parâmetro
     * @return o valor associado ao parâmetro
     */
    public Object getParametroSistema(String nome);

    /**
     * Envia uma mensagem de e-mail.
     * 
     * @param asunto o assunto do e-mail
     * @param texto o corpo do e-mail
     * @param destinatarios os destinatários do e-mail
     * @throws Exception se ocorrer erro no envio do e-mail
     */
    public void eMail(String asunto, String texto, String destinatarios) throws Exception;

    /**
     * Exibe uma mensagem de erro ao usuário.
     * 
     * @param str a mensagem de erro a ser exibida
     * @throws Exception se ocorrer erro ao exibir a mensagem
     */
    public void mostraErro(String str) throws Exception;

}
