package br.com.meldaria.extensions.actionbutton;

/**
 * Registro de dados que o ERP entrega às extensões.
 */
public interface Registro {
}
