/*
 * Reads comma-separated bit positions from standard input, sets each one in a BigInteger starting
 * from zero, and prints the decimal result. For example, 1,3 gives 2+8=10, and an empty line
 * prints 0.
 */
package b2b.util.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * Obtiene el LogValue de los campos que conforman el mismo. Por ejemplo, con los
 * campos 3,10,11,12,14,15,16,17,1,5,6,7,9 se imprime 253674.
 */
public class GetLogValue
{
	public static void main(String a[]) throws Exception
	{
		BufferedReader in = null;
		BigInteger num1= new BigInteger("0");
		
		System.out.println(" ****  Obtiene un LogValue a partir de los campos que lo componen. ****");
		in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("Ingrese numero de digitos del bitmap resultante: ");
		System.out.println();
		System.out.print("Ingrese los campos que conforman el LogValue (separados por comas): ");
		String strCampos = in.readLine();
		System.out.println();
		StringTokenizer st = new StringTokenizer(strCampos, ",");
		while (st.hasMoreTokens())
		{
			// Setting a bit twice has no effect, so duplicates are harmless. A token with spaces
			// or letters throws NumberFormatException, and a negative one throws
			// ArithmeticException.
			num1=num1.setBit(Integer.valueOf(st.nextToken()));
		}
	
			System.out.println(num1.toString());
		}


	}
