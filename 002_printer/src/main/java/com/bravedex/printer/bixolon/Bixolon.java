package com.bravedex.printer.bixolon;

import com.bravedex.printer.AbstractFiscalPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import tfhka.PrinterExeption;
import tfhka.Tfhka;

public class Bixolon extends AbstractFiscalPrinter
{
	private Tfhka printerDriver;
	
	public Bixolon(String puertoCOM)
	{
		super(puertoCOM);
		printerDriver = new Tfhka(puertoCOM);
	}
	
	public void print(String nombreArchivo) throws Exception
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(new File(nombreArchivo)));
			String linea = null;
			boolean error = false;
			// Abrir el puerto de la impresora 
			abrePuertoImpresora();
			// The port counts as open only if a status read right after opening reports true;
			// otherwise nothing is sent.
			boolean puertoAbierto = printerDriver.ReadFpStatus();
			if(!puertoAbierto)
			{
				throw new Exception(new StringBuffer("Error al abrir el puerto en la impresora Bixolon. ")
						.append("Puerto [").append(getPuertoCOM()).append("]. Estatus: ")
						.append(printerDriver.ReadFpStatus()).toString());
			}
			// Enviar la secuencia de comandos y datos a la impresora
			while(!error && (linea = reader.readLine()) != null)
			{
				// Each file line is sent as an "800 " command. The first rejected line throws, so
				// later lines and the "810 " close are never sent.
				if(!enviaComando(new StringBuffer("800 ").append(linea).toString()))
				{
					error = true;
					throw new Exception(new StringBuffer("Error al imprimir en la impresora Bixolon. ")
							.append("Puerto [").append(getPuertoCOM()).append("]. Estatus: ")
							.append(printerDriver.Estado).toString());
				}
			}
			// Cerrar el documento
			enviaComando("810 ");
		}
		catch(FileNotFoundException e)
		{
			// El archivo con los datos del voucher no se encuentra en el sistema
			e.printStackTrace();
			// FileNotFoundException is an IOException, so its handler must come first. The
			// compiler rejects the reverse order.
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
			// This runs on every exit, errors included, so each print call blocks for 3.5 seconds
			// after the port closes.
			Thread.sleep(3500);
		}
	}
	
	// Abre el puerto PC de la impresora
	// Retorna true si el puerto fue abierto con exito, false en caso contrario
	private boolean abrePuertoImpresora()
	{
		boolean result = false;
		result = printerDriver.OpenFpctrl(getPuertoCOM());
		return result;
	}
	
	// Cerrar el puerto PC de la impresora
	private void cierraPuertoImpresora()
	{
		printerDriver.CloseFpctrl();
	}
	
	// Envia un comando a la impresora para ser ejecutado
	// Retorna true si todo salio bien, false en caso contrario
	private boolean enviaComando(String contenido)
	{
		boolean result = false;
		try
		{
			result = printerDriver.SendCmd(contenido);
			// A rejected command still counts as success when the status read that follows reports
			// true.
			if(!result)
				result = printerDriver.ReadFpStatus();
		}
		catch(PrinterExeption pex)
		{
			pex.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public static void main(String[] args)
	{
		// Tries COM1 through COM6 in turn. A failure on one port is printed, then the next port is
		// tried.
		for(int i= 1; i <= 6; i++)
		{
			try
			{
				Bixolon bix = new Bixolon(new StringBuffer("COM").append(i).toString());
				bix.print("C:\\sss.txt");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
