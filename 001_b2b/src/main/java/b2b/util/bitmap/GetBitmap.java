/*
 * Console tool that reads a bitmap width in hex digits and a comma-separated list of field
 * numbers, then prints the hex bitmap with those fields set, field 1 being the most significant
 * bit.
 */
package b2b.util.bitmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.StringTokenizer;

public class GetBitmap
{

    public static void main(String[] args) throws Exception
    {
        BufferedReader in = null;
        BigInteger bitmap = new BigInteger("0");
        System.out.println(" ****  Obtiene un bitmap a partir de los campos que lo componen. ****");
        in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Ingrese numero de digitos del bitmap resultante: ");
        int largo = Integer.valueOf(in.readLine()).intValue();
        int nbits = largo * 4;
        System.out.println();
        System.out.print("Ingrese los campos que conforman el bitmap (separados por comas): ");
        String in2 = in.readLine();
        System.out.println();
        StringTokenizer st = new StringTokenizer(in2, ",");
        while (st.hasMoreTokens()) {
            int campo = Integer.valueOf(st.nextToken()).intValue();
            // Field n maps to bit nbits-n: with 4 digits, fields 1 and 16 set bits 15 and 0,
            // printing 8001.
            bitmap = bitmap.setBit(nbits - campo);
        }
        System.out.println(bitmap.toString(16).toUpperCase());
    }

}
