package br.com.meldaria.extensions.actionbutton;

/**
 * Executor de consultas que o ERP entrega às extensões.
 */
public interface QueryExecutor {
}
