/*
 * Passes frames through as plain text: decode builds an IsoCmdTransport from the received bytes
 * read as a String, and encode returns the bytes of that object's toString(), both using the
 * platform default charset.
 */
package b2b.platform.interfaces;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Log;

public class DummyInterface extends Interface {
    protected IsoCmdTransport decode(byte[] trama)
        throws Exception {
        IsoCmdTransport pTx=new IsoCmdTransport(new String(trama));

        Log.traza("IsoCmd obtenido del cliente " + pTx, this, "decode", 16, 67108864);

        return pTx;
        }
    protected byte[] encode(IsoCmdTransport pTx)
        throws Exception {
        Log.traza("IsoCmd a convertir " + pTx, this, "encode", 16, 67108864);

        String str=new String(pTx.toString());

        Log.traza("Trama creada para el cliente " + str, this, "encode", 16, 67108864);

        return str.getBytes();
        }
    }
