/*
 * Interactive tool that reads a decimal log value into a BigInteger and then a comma-separated
 * list of bit,value pairs. It sets each bit whose value is 1, clears it for any other value, and
 * prints the resulting decimal number.
 */
package b2b.util.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.StringTokenizer;

public class OnOffLog {


  /** 
  *
  * Este programa permite encender o apagar campo a campo los bits de un
  * valor de log.
  *
  */
    
  public OnOffLog() {
    super();
  }

  public static void main(String [] args) throws Exception {
		
		BufferedReader in = null;

		System.out.println(" ****  Prende y apaga bits de un bitmap. ****");

		in = new BufferedReader(new InputStreamReader(System.in));

		System.out.print("Ingrese el valor de log: ");

		String bitmap = in.readLine();
		BigInteger num1 = new BigInteger(bitmap);

		System.out.println();
		System.out.print("Ingrese el campo y su valor (ej. 14,1,25,0): ");

		String campoValor = in.readLine();

		StringTokenizer st = new StringTokenizer(campoValor,",");

		int campo = 0;
		String valor = null;

		while (st.hasMoreTokens()) {
			
			campo = Integer.valueOf(st.nextToken());	
			// A trailing bit number without a value is ignored.
			if (!st.hasMoreTokens()) {
				break;
			}
			
			// For example, value 5 with 1,1,0,0 sets bit 1, giving 7, then clears bit 0, printing
			// 6.
			if (st.nextToken().equalsIgnoreCase("1")) {
				num1 = num1.setBit(campo);
			} else {
				num1 = num1.clearBit(campo);			
			}

		}

		System.out.println(num1.toString());   
    
    
   }

		

}
