/*
 * Prints the current GMT date and time, reports which branch Fecha.after(10,6) takes, then waits
 * for one input byte.
 */
package b2b.util;

public class Test
{

	public static void main(String[] args) {
		Fecha fch = new Fecha("GMT");
		System.out.println(fch.getDateTime("MMddHHmmss"));
		if (fch.after(10,6))
			System.out.println("Fecha de referencia es mayor");
		else
			System.out.println("Fecha de referencia es menor");

		try {
			// Blocks until standard input yields a byte; any read error is ignored.
			System.in.read();
		} catch (Exception e) {}
	}

}
