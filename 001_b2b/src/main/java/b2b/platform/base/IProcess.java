package b2b.platform.base;

/**
 * postProcesar receives procesar's boolean and any exception, so cleanup can branch on success or
 * failure.
 */
public interface IProcess {
	/**
	 * Preprocesa una transaccion; si devuelve true la transaccion procede.
	 */
	public boolean preProcesar(IsoCmdTransport iso) throws Exception;
	/**
	 * Procesa la transaccion y devuelve el resultado.
	 */
	public boolean procesar(IsoCmdTransport iso) throws Exception;
	/**
	 * Recibe el resultado del procesamiento y la excepcion ocurrida, si la hubo;
	 * permite ejecutar acciones de limpieza si es necesario.
	 */
	public void postProcesar(IsoCmdTransport iso, boolean proceso, Exception e) throws Exception;
}
