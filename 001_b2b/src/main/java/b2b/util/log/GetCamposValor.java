package b2b.util.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;

/**
 * Toma un LogValue y devuelve una suma de potencias de 2 cuyo resultado es igual
 * al LogValue ingresado.
 */
public class GetCamposValor
{

	public static void main(String a[]) throws Exception
	{

		BufferedReader in = null;
		BigInteger b = null;
		BigInteger num1 = null;
		
		System.out.println(" ****  Obtiene los campos que conforman el LogValue. ****");
		in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("Ingrese el LogValue: ");
		String bitmap = in.readLine();
		System.out.println();
		num1 = new BigInteger(bitmap);
		
		// Prints each set bit as its power of two, for bits 0 to 32 only; 10 prints "2 8". Higher
		// set bits are dropped.
		for (int x = 0; x <= 32; x++)
		{
			if (num1.testBit(x))
			{	
				b = new BigInteger("2");
				b = b.pow(x);
				System.out.print(b + " ");
			}
		}

	}


	}
