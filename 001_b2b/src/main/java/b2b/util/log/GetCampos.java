package b2b.util.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;

/**
 * Esta clase se usa para tomar un numero grande y obtener los campos que lo componen
 * por ejemplo: 253674 ===== 1 3 5 6 7 9 10 11 12 14 15 16 17
 */
public class GetCampos
{

	public static void main(String a[]) throws Exception
	{

		BufferedReader in = null;
		BigInteger num1 = null;
		
		System.out.println(" ****  Obtiene los campos que conforman el LogValue. ****");
		in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("Ingrese el LogValue: ");
		String bitmap  = in.readLine();
		System.out.println();
		
		// Non-numeric input throws NumberFormatException.
		num1=new BigInteger(bitmap);
		// Only bit positions 0 to 32 are checked; higher set bits are not printed. 253674 prints 1
		// 3 5 6 7 9 10 11 12 14 15 16 17.
		for (int x=0; x<=32; x++)
		{
			if (num1.testBit(x))
			{
				System.out.print(x + " ");
				}
			}

		}

	}
