// Stand-in for the printer maker's driver library (package tfhka) and the fiscal printer behind it.
// The "printer" on a port is the file <port>.txt in the folder named by the system property
// printer.dir (default: the working directory); each command it accepts is added there as a line.
// A port opens when its name is a serial port name (COM1, COM2, ...) and its file can be opened.
// It knows the commands Bixolon sends: "800 <text>" (a text line, at most 40 characters) and
// "810" (close the document); it rejects anything else.
package tfhka;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Tfhka
{
	public static final int ANCHO = 40;

	public String Estado = "";
	private final String puerto;
	private Writer salida;
	private boolean listo;

	public Tfhka(String puerto)
	{
		this.puerto = puerto;
	}

	public boolean OpenFpctrl(String puerto)
	{
		CloseFpctrl();
		if(!puerto.matches("COM[0-9]+"))
			return estado(false, "puerto no valido: " + puerto);
		try
		{
			salida = new FileWriter(System.getProperty("printer.dir", ".") + "/" + puerto + ".txt",
					StandardCharsets.UTF_8, true);
			return estado(true, "puerto abierto: " + puerto);
		}
		catch(IOException e)
		{
			return estado(false, "no se puede abrir " + puerto + ": " + e.getMessage());
		}
	}

	public void CloseFpctrl()
	{
		if(salida == null)
			return;
		try
		{
			salida.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		salida = null;
		estado(false, "puerto cerrado");
	}

	public boolean SendCmd(String comando) throws PrinterExeption
	{
		if(salida == null)
			throw new PrinterExeption("puerto no abierto: " + puerto);
		int espacio = comando.indexOf(' ');
		String codigo = espacio < 0 ? comando : comando.substring(0, espacio);
		String texto = espacio < 0 ? "" : comando.substring(espacio + 1);
		if(!codigo.equals("800") && !codigo.equals("810"))
			return estado(false, "comando desconocido: " + comando);
		if(texto.length() > ANCHO)
			return estado(false, "linea de mas de " + ANCHO + " caracteres: " + texto);
		try
		{
			salida.write(comando + "\n");
			salida.flush();
		}
		catch(IOException e)
		{
			throw new PrinterExeption(e.getMessage());
		}
		return estado(true, "comando aceptado: " + codigo);
	}

	public boolean ReadFpStatus()
	{
		return listo;
	}

	private boolean estado(boolean listo, String estado)
	{
		this.listo = listo;
		Estado = estado;
		return listo;
	}
}
