package br.com.meldaria.extensions.regrasnegocio;

/**
 * Interface que representa uma implementação Java para regras de negócio.
 * 
 * @see ContextoRegra
 */
public interface RegraNegocioJava {

    /**
     * Executa a regra de negócio utilizando o contexto fornecido.
     * 
     * @param ctx o contexto contendo informações sobre a transação sendo executada,
     *            dados da nota e parâmetros do sistema
     * @throws Exception se ocorrer erro durante a execução da regra de negócio
     * 
     * @see ContextoRegra
     */
    public void executa(ContextoRegra ctx) throws Exception;

}
