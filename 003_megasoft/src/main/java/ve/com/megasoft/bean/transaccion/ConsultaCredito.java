/*
 * Credit inquiry that obtains a PIN block from the pinpad before the shared request build whenever
 * the card needs one on swipe. Key material comes from one of two places. In logon mode it is the
 * per-terminal keys, and a Logon runs first if none is stored. Otherwise a Payment transaction
 * stores an index and working key in the configuration. After the pinpad call, the configuration's
 * index, working key and authorizer name are reset.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class ConsultaCredito extends Consulta {

    protected Pinpad tarjeta;
    protected int pinPadIdx;
    protected String wk;

    public ConsultaCredito(String vtId, String cedula, String cvv2, String tipoCuenta, Banda banda,
            Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
        super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion);
        // The account type is forced to "3" whatever the caller passed, so the processing code
        // becomes tipoTxn followed by "3000".
        this.tipoCuenta = "3";
        this.tarjeta = tarjeta;
    }

    @Override
    protected void preProceso() throws VPosException {
        super.preProceso();
        try {
            if (banda.isPinblockSwipe()) {
                if (sistConfiguracion.getLogon() == 1) {
                    if (sistConfiguracion.getMkey(vtId).equals("")) {
                        Transaccion logon = new Logon(vtId, sistConfiguracion);
                        logon.procesar();
                    }
                    // The stored master-key entry must be a numeric pinpad index; parseInt throws
                    // on anything else.
                    pinPadIdx = Integer.parseInt(sistConfiguracion.getMkey(vtId));
                    wk = sistConfiguracion.getWkey(vtId);
                } else {

                    Transaccion payment = new Payment(vtId, sistConfiguracion, authName, banda.getTrack2(), amount,
                            tipoCuenta);
                    payment.procesar();
                    pinPadIdx = sistConfiguracion.getPinpadidx();
                    wk = sistConfiguracion.getWorkingKey();
                    if(!tipoCuenta.equals("6")){
                        authName = sistConfiguracion.getAuthName();
                    }

                }
                Util.sleep(200);
                pinBlock = tarjeta.pinBlock(pinPadIdx, banda, amount, wk);
                // The local index and key are cleared right after use, and the same reset values
                // are written back to the configuration.
                pinPadIdx = 0;
                wk = "";
                sistConfiguracion.setPinpadidx(pinPadIdx);
                sistConfiguracion.setWorkingKey(wk);
                sistConfiguracion.setAuthName("");
            }
        } catch (VPosException e) {
            throw new VPosException(e.getMessage());
        } catch (SerialConnectionException e) {
            throw new VPosException(e.getMessage());
        } catch (PinpadException e) {
            throw new VPosException(e.getMessage());
        }
    }
}
