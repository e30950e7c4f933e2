package com.bravedex.printer.bmc;

import com.bravedex.printer.AbstractFiscalPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BMCCamel extends AbstractFiscalPrinter
{
	
	/**
	 * The library loads once, when the class initializes. If it cannot be found, the first use of
	 * this class fails with an error.
	 */
	static
	{
		// Cargar la librería Nativa
		System.loadLibrary("BMCNative");
	}
	
	public BMCCamel(String puertoCOM)
	{
		super(puertoCOM);
	}
	
	private native long OpenFpctrl(String puerto);
	private native long SendCmd(long status, long error, String contenido);
	private native long CloseFpctrl();
	
	public void print(String nombreArchivo) throws Exception
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(new File(nombreArchivo)));
			String linea = null;
			boolean error = false;
			// Abrir el puerto de la impresora 
			long codigoError = abrePuertoImpresora();
			// The native open reports failure as zero. Any other value counts as success.
			if(codigoError == 0)
			{
				throw new Exception(new StringBuffer("Error al abrir el puerto en la impresora BMC. ")
						.append("Puerto [").append(getPuertoCOM()).append("].").toString());
			}
			// Enviar la secuencia de comandos y datos a la impresora
			while(!error && (linea = reader.readLine()) != null)
			{
				// Each file line is sent as an "800 " command. A zero result stops at that line,
				// so the "810 " close is not sent.
				long resultado = enviaComando(new StringBuffer("800 ").append(linea).toString());
				if(resultado == 0)
				{
					error = true;
					throw new Exception(new StringBuffer("Error al imprimir en la impresora BMCCamel. ")
							.append("Puerto [").append(getPuertoCOM()).append("]. Estatus: ")
							.append(resultado).toString());
				}
			}
			// Cerrar el documento
			enviaComando("810 ");
		}
		catch(FileNotFoundException e)
		{
			// El archivo con los datos del voucher no se encuentra en el sistema
			e.printStackTrace();
			// FileNotFoundException must be caught ahead of IOException, its superclass.
			throw new Exception(new StringBuffer("Error al imprimir el voucher. ")
					.append("No se encuentra el archivo de voucher. ").append(nombreArchivo).toString(), e);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new Exception(new StringBuffer("Error accediendo al archivo del voucher ").append(nombreArchivo).toString(), e);
		}
		finally
		{
			try
			{
				if(reader != null)
					reader.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
			// Cerrar el puerto de la impresora
			cierraPuertoImpresora();
		}
		
	}
	
	/**
	 * Abre el puerto de impresión
	 * @return status diferente de cero si no hay error, o cero si hay error
	 */
	public long abrePuertoImpresora()
	{
		long result = OpenFpctrl(getPuertoCOM());
		return result;
	}
	
	/**
	 * Cierra el puerto de impresión
	 * @return status devuelto por la librería nativa
	 */
	public long cierraPuertoImpresora()
	{
		long result = CloseFpctrl();
		return result;
	}
	
	/**
	 * Envía un comando a la impresora
	 * @param contenido el comando a enviar
	 * @return status diferente de cero si no hay error, o cero si hay error
	 */
	public long enviaComando(String contenido)
	{
		long status = 0;
		long error = 0;
		long result =0;
		// El estado de impresora, siempre se pasa cero
		result = SendCmd(status, error, contenido);
		return result;
	}

}
