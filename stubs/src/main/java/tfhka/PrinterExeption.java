// Stand-in for the printer maker's driver library (package tfhka), which is not served:
// the error its Tfhka stand-in throws when a command can't reach the printer.
package tfhka;

public class PrinterExeption extends Exception
{
	public PrinterExeption(String mensaje)
	{
		super(mensaje);
	}
}
