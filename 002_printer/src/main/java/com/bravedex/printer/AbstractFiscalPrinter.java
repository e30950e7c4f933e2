package com.bravedex.printer;

/**
 * Base de los manejadores de impresoras fiscales: guarda el puerto de la impresora.
 * Cada manejador define como abre el puerto, envia los comandos y lo cierra.
 */
public abstract class AbstractFiscalPrinter
{
	private String puertoCOM;
	
	public AbstractFiscalPrinter(String puertoCOM)
	{
		this.puertoCOM = puertoCOM;
	}
	
	public String getPuertoCOM()
	{
		return puertoCOM;
	}
	
	// Imprime en la impresora cada linea del archivo
	public abstract void print(String nombreArchivo) throws Exception;
}
