/*
 * Console tool that reads a hex bitmap and prints the numbers of its set fields, counting field 1
 * as the leftmost bit of the entered width.
 */
package b2b.util.bitmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;

public class GetCampos
{

    public static void main(String[] args) throws Exception
    {
        BufferedReader in = null;
        BigInteger b = null;
        System.out.println(" ****  Obtiene los campos que conforman el bitmap. ****");
        in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Ingrese el bitmap: ");
        String s = in.readLine();
        System.out.println();
        b = new BigInteger(s, 16);
        int nbits = s.length() * 4;
        for (int i = 0; i <= nbits; i++) {
            // Field i is bit nbits-i, so "8001" (16 bits) prints 1 16.
            if (b.testBit(nbits - i)) System.out.print(i + " ");
        }
    }

}
