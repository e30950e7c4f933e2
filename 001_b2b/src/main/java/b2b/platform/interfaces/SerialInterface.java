/*
 * Exchanges IsoCmdTransport objects in Java serialized form: decode deserializes one object from
 * the frame, limited by the IsoCmdTransport.FILTRO input filter, and encode serializes the object
 * back into a byte array for the client.
 */
package b2b.platform.interfaces;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerialInterface extends Interface {
    protected IsoCmdTransport decode(byte[] trama)
        throws Exception {
        ObjectInputStream ins=new ObjectInputStream(new ByteArrayInputStream(trama));
        // The filter is set before readObject so it applies to every class read from the stream;
        // the ObjectInputStream constructor has already read the stream header, so a truncated
        // frame fails there.
        ins.setObjectInputFilter(IsoCmdTransport.FILTRO);
        IsoCmdTransport pTx=(IsoCmdTransport) ins.readObject();

        Log.traza("IsoCmd obtenido del cliente " + pTx, this, "decode", 16, 67108864);

        return pTx;
        }

    protected byte[] encode(IsoCmdTransport pTx)
        throws Exception {
        Log.traza("IsoCmd a convertir " + pTx, this, "encode", 16, 67108864);

        ByteArrayOutputStream bout=new ByteArrayOutputStream(4096);
        ObjectOutputStream outs=new ObjectOutputStream(bout);

        outs.writeObject(pTx);

        byte out[]=bout.toByteArray();

        Log.traza("Trama creada para el cliente ", this, "encode", 16, 67108864);

        return out;
        }
    }
