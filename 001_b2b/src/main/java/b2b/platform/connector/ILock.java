package b2b.platform.connector;

import b2b.platform.base.IsoCmdTransport;

/**
 * Objeto que asocia un IsoCmd con un objeto de bloqueo.
 */
public interface ILock
{
    /**
     * Retorna el IsoCmd asociado.
     *
     * @return El IsoCmd.
     */
    public IsoCmdTransport getIsoCmd();

    /**
     * Retorna el objeto utilizado para bloquearse.
     *
     * @return El objeto de bloqueo.
     */
    public Object getLock();
}
