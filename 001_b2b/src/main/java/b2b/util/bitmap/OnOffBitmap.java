/*
 * Console tool that reads a hex bitmap and a list of field,value pairs, sets or clears each
 * field's bit, and prints the resulting hex bitmap; field 1 is the most significant bit of the
 * entered width.
 */
package b2b.util.bitmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.StringTokenizer;

public class OnOffBitmap
{

    public static void main(String[] args) throws Exception
    {
        BufferedReader in = null;
        System.out.println(" ****  Prende y apaga bits de un bitmap. ****");
        in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Ingrese el bitmap: ");
        String bitmap = in.readLine();
        BigInteger b = new BigInteger(bitmap, 16);
        System.out.println();
        System.out.print("Ingrese el campo y su valor (ej. 14,1,25,0): ");
        String in2 = in.readLine();
        StringTokenizer st = new StringTokenizer(in2, ",");
        int bitmaplen = bitmap.length() * 4;
        int campo = 0;
        String valor = null;
        while (st.hasMoreTokens()) {
            campo = Integer.valueOf(st.nextToken()).intValue();
            // A field with no following value ends the loop, so a trailing unpaired token is
            // ignored.
            if (!st.hasMoreTokens()) break;
            valor = st.nextToken();
            // Only a value of "1" sets the bit and any other value clears it, e.g. bitmap 0000
            // with 1,1,16,1 prints 8001.
            if (valor.equalsIgnoreCase("1")) b = b.setBit(bitmaplen - campo);
            else b = b.clearBit(bitmaplen - campo);
        }
        System.out.println(b.toString(16).toUpperCase());
    }

}
