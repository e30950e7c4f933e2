package ve.com.megasoft.reporte;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.OrdenarDetalle;
import ve.com.megasoft.util.Util;

/**
 * Clase que genera el reporte por Meseros
 */
public class ReporteMesero {

	protected String archivo;
	protected String vtId;
	protected String archivoReporte;
	protected Sistema sistConfiguracion;
	protected int mesero;
	protected int tipo;
	/**
	 * Tags per control-file record. Tag n lands in campos[n-1].
	 */
	protected static final int TAGS = 31;
	/**
	 * Adjustment entries keyed by sale reference. The text of the value before '|' is used as the
	 * base amount.
	 */
	protected Map ajuste = new HashMap();
	/**
	 * Maps a waiter id (tag 28) to a Vector of String[4]: tag 23, amount (tag 5), base amount and
	 * reference.
	 */
	protected Map detalleMesero = new HashMap();
	protected Map detalleMeseroBanco = new HashMap();
	public static final String WAITER_ROOT = "reportesMesero";
	
	/**
	 * Constructor de la clase el cual define los parametros que se utilizan para
	 * generar el reporte del mesero
	 * 
	 * @param sistConfiguracion
	 *            objeto de sistconfig
	 * @param vtId
	 *            id del dispositivo
	 * @param mesero
	 *            id del mesero
	 * @param tipo
	 *            tipo de reporte (1 Detallado - 0 Resumido)
	 */
	public ReporteMesero(Sistema sistConfiguracion, String vtId, int mesero, int tipo) throws VPosException {
		this.sistConfiguracion = sistConfiguracion;
		obtenerArchivo(vtId);
		this.mesero = mesero;
		this.vtId = vtId;
		this.tipo = tipo;
		// Must follow obtenerArchivo, which sets archivo, and precede initTransacciones, which
		// skips sales already in ajuste.
		Util.initArchivo(archivo + ".adj", ajuste);
		initTransacciones();
	}
	
	/**
	 * Funcion que define el path donde se encuentran los archivos
	 * 
	 * @param vtId
	 *            id del dispositivo
	 */
	private void obtenerArchivo(String vtId) {
		String retorno = "";
		retorno = this.sistConfiguracion.getPath();
		// When activated, each vtId has its own subfolder.
		if (this.sistConfiguracion.isActivada())
			retorno += vtId + File.separator;
		archivo = retorno + "archivosControl" + File.separator + vtId + ".txt";
		archivoReporte = retorno + ReporteMesero.WAITER_ROOT + File.separator + "Reporte_Mesero_Caja_" + vtId + ".txt";
	}

	/**
	 * Funcion que se utiliza para agrupar las transacciones por el mesero
	 */
	private void initTransacciones() throws VPosException {
		BufferedReader in = null;
		String[] campos = new String[TAGS];
		ArrayList detalle = new ArrayList();
		try {
			if (!Util.existeArchivo(archivo))
				throw new VPosException("KD");
			in = new BufferedReader(new FileReader(archivo));
			String registro;
			while ((registro = in.readLine()) != null)
				detalle.add(registro);
			// Records are sorted before grouping, so each waiter's list, and therefore the report,
			// follows this order.
			Comparator cTest = sistConfiguracion.isTotalMarca() ? new OrdenarDetalle(2, 4, 12, 13, 0) : 
				new OrdenarDetalle(2, 12, 13, 0, 0);
			Collections.sort(detalle, cTest);
			Iterator alIt = detalle.iterator();
			while (alIt.hasNext()) {
				String transaccion = (String) alIt.next();
				if (transaccion == null || transaccion.equals(""))
					continue;
				for (int i = 0; i < TAGS; i++)
					campos[i] = Util.tagMessage(transaccion, new Integer(i + 1).toString());

				// Omite las ventas que tienen un ajuste registrado
				if (!campos[0].equals("136") || campos[0].equals("136") && !ajuste.containsKey(campos[7]))
					actualizarDetalleMesero(campos);
			}
		} catch (Exception e) {
			// The missing-file KD above is caught here as well, so every failure leaves as KC.
			throw new VPosException("KC");
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carga las transacciones en el objeto
	 * @param de
	 *            arreglo que contiene todos los campos
	 */
	protected void actualizarDetalleMesero(String[] de) {
		// Only codes 136 and 181, and 163 records whose tag 15 is one of those, reach the waiter
		// maps.
		if (de[0].equals("136") || de[0].equals("181")
				|| de[0].equals("163") && (de[14].equals("136") || de[14].equals("181"))) {
			String[] datos = new String[4];
			datos[0] = de[22];
			datos[1] = de[4];
			if (de[0].equals("181")) {
				// For 181 the base amount comes from the .adj entry for tag 9, and tag 9 also
				// becomes the reference.
				String tmp = (String) ajuste.get(de[8]);
				datos[2] = tmp.substring(0, tmp.indexOf('|'));
				datos[3] = de[8];
			} else if (de[0].equals("136")) {
				datos[2] = de[4];
				datos[3] = de[7];
			}
			// A 163 leaves datos[2] and datos[3] null. It only removes an entry below.
			procesarTransaccion(de, detalleMesero, datos);
			procesarTransaccion(de, detalleMeseroBanco, datos);
		}
	}

	/**
	 * Carga las transacciones en el objeto
	 * @param de
	 *            arreglo que contiene todos los campos
	 * @param detalle
	 *            hashmap donde se guarda el detalle, segun los meseros
	 * @param datos
	 *            arreglo que contiene los datos a guardar
	 */
	protected void procesarTransaccion(String[] de, Map detalle, String[] datos) {
		boolean salir = false;
		int i = 0;
		Vector txnMesero = new Vector();
		// mesero 0 selects all waiters. Otherwise tag 28 must parse as an int.
		if (mesero == 0 || mesero == Integer.parseInt(de[27])) {
			if (detalle.containsKey(de[27])) {
				txnMesero = (Vector) detalle.get(de[27]);
				if (de[0].equals("163")) {
					// Removes the first entry whose reference equals the 163's tag 9. That entry
					// must already be in the list.
					while (!salir) {
						String[] ref = (String[]) txnMesero.get(i);
						if (ref[3].equals(de[8])) {
							txnMesero.remove(i);
							salir = true;
						}
						i++;
					}
				}
			}
			if (!de[0].equals("163"))
				txnMesero.add(datos);
			// Also stores an empty list when a 163 is the waiter's first record.
			detalle.put(de[27], txnMesero);
		}
	}

	/**
	 * Funcion que se se utiliza para obtener los datos de la cabecera
	 * 
	 * @param titulo
	 *            titulo de la cabecera del reporte
	 * @return String con el reporte de meseros, contiene los datos  
	 * del comercio
	 */
	protected String encabezado(String titulo) {
		Format fecha = new SimpleDateFormat("dd/MM/yyyy");
		Format hora = new SimpleDateFormat("hh:mm:ss a");
		String encabezado = "";
		encabezado += Util.formatMsg(sistConfiguracion.getEncabezado1(), " ", 32, 'R');
		encabezado += Util.formatMsg(sistConfiguracion.getLocalidad(), " ", 32, 'R');
		try {
			// When activated, the RIF is looked up per vtId.
			encabezado += Util.formatMsg(sistConfiguracion.isActivada() ? 
					sistConfiguracion.getRif(vtId) : sistConfiguracion.getRif(), " ", 32, 'R');
		} catch (VPosException e) {
			// Sin RIF, la linea se omite
		}
		encabezado += Util.formatMsg("CAJA ID: " + sistConfiguracion.getId(), " ", 32 , 'R') + Util.NEWLINE;
		Date fechaHoraActual = new Date();
		encabezado += titulo + Util.NEWLINE;
		encabezado += "       FECHA: " + fecha.format(fechaHoraActual) + Util.NEWLINE;
		encabezado += "       HORA: " + hora.format(fechaHoraActual) + Util.NEWLINE + Util.NEWLINE;
		return encabezado;
	}

	/**
	 * Funcion que se se utiliza para generar un reporte por mesero
	 * 
	 * @return String con la ruta del archivo del reporte de meseros
	 */
	public String generarReporte() throws VPosException {
		// Waiter 7 prints as 0007.
		NumberFormat formatterMesero = new DecimalFormat("0000");
		String detalle = "";
		String propina = "";
		String mesero = "";
		double propinaTxn = 0L;
		double totalMesero = 0L;
		double totalPropina = 0L;
		Vector txns = new Vector();
		if (tipo == 1)
			detalle += encabezado("  REPORTE DETALLADO POR MESERO  ");
		else
			detalle += encabezado("       RESUMEN POR MESERO       ");
		detalle += "MESERO                       REF" + Util.NEWLINE;
		detalle += "PROPINA                    TOTAL" + Util.NEWLINE;
		detalle += "--------------------------------" + Util.NEWLINE + Util.NEWLINE;
		DecimalFormat formatterMonto = sistConfiguracion.getFormatoMonto();
		// String keys sort as text, so "10" comes before "9".
		Map mapOrdenado = new TreeMap(detalleMesero);
		Set referenciaMap = mapOrdenado.keySet();
		for (Iterator it = referenciaMap.iterator(); it.hasNext();) {
			totalMesero = 0;
			mesero = (String) it.next();
			txns = (Vector) detalleMesero.get(mesero);
			int i = 0;
			for (; i < txns.size(); i++) {
				String[] ref = (String[]) txns.get(i);
				mesero = formatterMesero.format(Integer.parseInt(mesero));
				if (tipo == 1)
					detalle += mesero + Util.stringFormat(ref[0], 28) + Util.NEWLINE;
				// Tip is amount minus base. A 136 has both equal, so it adds 0. A 181 of 115.00 on
				// a base of 100.00 adds 15.00.
				propinaTxn = Double.parseDouble(ref[1]) - Double.parseDouble(ref[2]);
				propina = formatterMonto.format(propinaTxn);
				totalMesero += propinaTxn;
				if (tipo == 1)
					detalle += propina + Util.stringFormat(formatterMonto.format(Double.parseDouble(ref[1])), 32 - propina.length()) + Util.NEWLINE + Util.NEWLINE;
			}
			// Waiters with no entries get no TOTAL line but still add 0 below.
			if (i > 0)
				detalle += "TOTAL " + mesero + "  Bs" + Util.stringFormat(formatterMonto.format(totalMesero), 18)
						+ Util.NEWLINE + Util.NEWLINE;
			totalPropina += totalMesero;
		}
		detalle += "MONTO TOTAL Bs" + Util.stringFormat(formatterMonto.format(totalPropina), 18) + Util.NEWLINE + Util.NEWLINE;
		guardarReporte(detalle);
		return archivoReporte;
	}

	/**
	 * Guarda el reporte generado
	 * @param reporte
	 * 			  String con el reporte de meseros
	 */
	private void guardarReporte(String reporte) throws VPosException {
		BufferedWriter out = null;
		try {
			// Overwrites the previous report. The reportesMesero folder must already exist.
			out = new BufferedWriter(new FileWriter(archivoReporte, false));
			out.write(reporte);
		} catch (Exception e) {
			throw new VPosException("KC");
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
