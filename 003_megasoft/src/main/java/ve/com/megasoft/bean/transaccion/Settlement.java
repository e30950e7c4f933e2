/*
 * Builds a terminal's closing report from the local detail file of tagged records, and saves it as
 * a new text file; it sends nothing to a server. postEnvio picks the layout. The simple layout
 * lists every record and sums debit, credit, cheque and private totals in fixed arrays. The
 * composite layout sorts the records and groups them by bank, and optionally by brand, using the
 * description-keyed maps; it prints per-bank summaries and, when there is more than one bank, a
 * consolidated summary. Totals live in fields that are never fully reset, so one instance is meant
 * to produce one report. voucherCierre writes the result and, on a real close, deletes the detail
 * file.
 */
package ve.com.megasoft.bean.transaccion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Pseudo;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.OrdenarDetalle;
import ve.com.megasoft.util.Util;

/**
 * Clase para procesar los cierre de caja y generar el reporte de cierre.
 */
public class Settlement extends Pseudo {

	// Ruta del archivo de detalle
	private String archivoDetalle;

	// Fecha y hora del sistema
	private Date today = new Date();

	/**
	 * Full path of the saved report. It stays empty until voucherCierre writes a file without
	 * error, and getArchivoCierre returns it.
	 */
	private String archivoCierre = "";

	// Si es precierre no se elimina el archivo de detalle
	private boolean precierre;

	/**
	 * When true, every totals row is printed even if all its amounts and counts are zero;
	 * otherwise zero rows are left out.
	 */
	private boolean totalCero;

	/**
	 * Extra line break added after headings and blocks. It is "\n" when the configuration asks for
	 * spacing, otherwise empty, so the same builders give a spaced or compact report.
	 */
	private String finLinea;

	/**
	 * All four totals arrays share one layout: [0] sales amount, [1] void amount, [2] sales count,
	 * [3] void count. These four are filled only by actualizarTotales for the simple report.
	 */
	private double[] totalDebito = { 0d, 0d, 0d, 0d };

	private double[] totalCredito = { 0d, 0d, 0d, 0d };

	private double[] totalCheque = { 0d, 0d, 0d, 0d };
	
	private double[] totalCredPriv = { 0d, 0d, 0d, 0d };
	
	/**
	 * Totals for the whole composite report, keyed by group description, brand or loyalty label.
	 * Each value is a four-slot array with the same layout as the totals arrays, built by
	 * totalesPago.
	 */
	Map transaccionMap = new HashMap();

	/**
	 * Same as transaccionMap but only for the bank being printed. inicializarTotales replaces it
	 * with a new map at each bank change.
	 */
	Map transaccionMapBanco = new HashMap();

	/**
	 * Sum of every record of the current bank. It is reset together with transaccionMapBanco.
	 */
	double[] totalBanco = { 0d, 0d, 0d, 0d };

	/**
	 * Grand total used by both layouts. It is never reset, so it spans every bank.
	 */
	double[] totalGeneral = { 0d, 0d, 0d, 0d };

	/**
	 * Constructor de la clase cierre. Los métodos de impresión lanzan
	 * VPosException con los mensajes KA (error al acceder al archivo) y KB
	 * (no hay nombre de archivo de cierre disponible).
	 */
	public Settlement(final String vtId, final Sistema sistConfiguracion, final boolean precierre) throws VPosException {

		// The parent is set up first, because the following lines read sistConfiguracion and
		// overwrite fields it owns.
		super(vtId, sistConfiguracion);
		this.totalCero = sistConfiguracion.isTotalCero();
		this.finLinea = sistConfiguracion.isEspacio() ? "\n" : "";
		this.transCode = 115;
		this.authName = "0";
		this.precierre = precierre;
	}

	/**
	 * Operaciones previas antes de enviar el mensaje: reversa la transacción
	 * previa y asigna un correlativo. En caso de no completar el proceso
	 * genera VPosException.
	 */
	protected void preEnvio() throws VPosException {
		try {
			// Any pending previous transaction is reversed before a sequence number is taken.
			// Re-throwing keeps only the message of the original exception.
			reversarPrevia();
			// Asigna número de correlativo
			this.numSeq = obtenerSecuencia(this.vtId, 0);

		} catch (VPosException e) {
			throw new VPosException(e.getMessage());
		}
	}

	/**
	 * Genera el reporte de cierre como voucherPrecierre: simple con archivo 0, compuesto con
	 * otro valor.
	 * 
	 * @throws VPosException
	 */
	protected void postEnvio() throws VPosException {
		VPos.logVPos.logMessage("postEnvio: Entrada", this.getClass().toString(), "postEnvio", 1);
		// Archivo 0 selects the flat per-record report; any other value selects the grouped
		// report.
		if (sistConfiguracion.getArchivo() == 0) {
			imprimirCierreSimple();
		} else {
			imprimirCierreCompuesto();
		}
		VPos.logVPos.logMessage("postEnvio: Salida", this.getClass().toString(), "postEnvio", 1);
	}

	/**
	 * El cierre no envia mensaje al servidor (no arma reqMessage): el reporte sale del archivo
	 * de detalle.
	 */
	protected void enviar() throws VPosException {
	}

	/**
	 * Genera el reporte de cierre simple a partir del archivo de detalle.
	 * 
	 * @throws VPosException
	 */
	public void imprimirCierreSimple() throws VPosException {
		VPos.logVPos.logMessage("imprimirCierreSimple: Entrada", this.getClass().toString(), "postEnvio", 1);
		// The body must be built before voucherCierre runs, because contenido sets archivoDetalle,
		// which voucherCierre needs to delete the detail file.
		String reporte = encabezadoReporteSimple();
		reporte += contenido();
		// The fiscal conversion is applied to the whole text before it is saved.
		if (sistConfiguracion.getPrinterfiscal() == 1) {
			reporte = Util.printFiscal(reporte);
		}
		voucherCierre(reporte);
		VPos.logVPos.logMessage("imprimirCierreSimple: Salida", this.getClass().toString(), "postEnvio", 1);
	}

	/**
	 * Genera el reporte de cierre compuesto a partir del archivo de detalle,
	 * agrupado por banco y marca.
	 * 
	 * @throws VPosException
	 */
	public void imprimirCierreCompuesto() throws VPosException {
		VPos.logVPos.logMessage("imprimirCierreCompuesto: Entrada", this.getClass().toString(), "postEnvio", 1);

		// Argument 1 ends the header with a ruled line; consolidado passes 0 to get a blank line
		// instead.
		String reporte = encabezadoReporteCompuesto(1);
		reporte += contenidoCompuesto();
		if (sistConfiguracion.getPrinterfiscal() == 1) {
			reporte = Util.printFiscal(reporte);
		}
		voucherCierre(reporte);
		VPos.logVPos.logMessage("imprimirCierreCompuesto: Salida", this.getClass().toString(), "postEnvio", 1);

	}

	/**
	 * 
	 * @return Encabezado base del reporte
	 */
	protected String encabezadoBase() {

		String dateFormat = "yyyyMMdd";
		String dateFormat2 = "dd/MM/yyyy , HH:mm:ss";

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat2);

		String encabezado = "";
		encabezado += (sistConfiguracion.getEncabezado7() + "\n");
		encabezado += (sistConfiguracion.getEncabezado8() + "\n");
		// vtId is followed directly by the eight-digit yyyyMMdd date, with no separator.
		encabezado += (sistConfiguracion.getEncabezado9() + " " + vtId + sdf.format(today) + "\n");
		encabezado += ("VTID: " + vtId + "\n");
		encabezado += (sistConfiguracion.getEncabezado10() + "\n");
		// today is fixed when the object is built, so every timestamp inside one report matches.
		// The file name in voucherCierre uses a fresh Date.
		encabezado += ("CIERRE: " + sdf2.format(today) + "\n");
		encabezado += "_________________________________\n";
		return encabezado;
	}

	/**
	 * 
	 * @return Encabezado del reporte simple
	 */
	protected String encabezadoReporteSimple() {

		String encabezado = "";
		encabezado += (sistConfiguracion.getEncabezado1() + "\n");
		encabezado += (sistConfiguracion.getEncabezado4() + "\n");
		encabezado += encabezadoBase();
		return encabezado;
	}

	/**
	 * 
	 * @return Encabezado del reporte compuesto
	 */
	protected String encabezadoReporteCompuesto(int footer) {

		String dateFormat2 = "dd/MM/yyyy HH:mm:ss";

		SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat2);

		String encabezado = "";
		encabezado += (sistConfiguracion.getLocalidad() + "\n");
		encabezado += (sistConfiguracion.getRif() + "\n");
		encabezado += "REPORTE DE CIERRE\n";
		encabezado += ("CAJA ID: " + vtId + "\n");
		encabezado += ("CIERRE: " + sdf2.format(today) + "\n");
		// Any footer value other than 1 gives a blank line in place of the rule.
		encabezado += footer == 1 ? "_________________________________\n" : "\n";
		return encabezado;
	}

	/**
	 * 
	 * @return Encabezado opcional
	 */
	protected String encabezadoOptional() {

		String encabezado = "";
		// These optional lines appear only when enc2 is exactly 1.
		if (sistConfiguracion.getEnc2() == 1) {
			encabezado += finLinea + sistConfiguracion.getEncabezado1() + "\n";
			encabezado += sistConfiguracion.getLocalidad() + "\n" + finLinea;
		}
		return encabezado;
	}

	protected String renglonTotales(String titulo, String pago, double[] total, long[] cantidad) {

		NumberFormat formatter = new DecimalFormat("0000");
		String renglon = "";
		// Unlike renglonTotales1, amounts come from total[0..1] and counts from a separate
		// cantidad array.
		if (total[0] != 0 || total[1] != 0 || cantidad[0] != 0 || cantidad[1] != 0 || this.totalCero) {
			renglon += titulo + (titulo.equals("") ? "" : "\n" + finLinea);
			renglon += pago + "\n";
			renglon += "Compras     " + formatter.format(cantidad[0]) + "  " + Util.stringFormat(sistConfiguracion.getFormatoMonto().format(total[0]), 14)
					+ "\n";
			renglon += "Anulaciones " + formatter.format(cantidad[1]) + "  " + Util.stringFormat("-" + sistConfiguracion.getFormatoMonto().format(total[1]), 14)
					+ "\n";
			renglon += "Total       " + formatter.format(cantidad[0] + cantidad[1]) + "  "
					+ Util.stringFormat(sistConfiguracion.getFormatoMonto().format(total[0] - total[1]), 14) + "\n" + finLinea;
		}

		return renglon;
	}

	/**
	 * Totales con montos en las posiciones 0 y 1 y cantidades en 2 y 3.
	 * 
	 * @return Renglón de totales
	 */
	protected String renglonTotales1(String titulo, String pago, double[] total) {

		NumberFormat formatter = new DecimalFormat("0000");
		String renglon = "";
		// The row is skipped when all four slots are zero, unless totalCero forces it.
		if (total[0] != 0 || total[1] != 0 || total[2] != 0 || total[3] != 0 || this.totalCero) {
			// An empty titulo adds nothing; any other titulo becomes a heading line printed only
			// together with this row.
			renglon += titulo + (titulo.equals("") ? "" : "\n" + finLinea);
			renglon += pago + "\n";
			// The count is a double formatted with pattern "0000", so 7.0 prints as 0007. The
			// amount is passed through Util.stringFormat with width 14.
			renglon += "Compras     " + formatter.format(total[2]) + "  " + Util.stringFormat(sistConfiguracion.getFormatoMonto().format(total[0]), 14) + "\n";
			// Void amounts are stored as positive numbers and only shown with a leading minus.
			renglon += "Anulaciones " + formatter.format(total[3]) + "  " + Util.stringFormat("-" + sistConfiguracion.getFormatoMonto().format(total[1]), 14)
					+ "\n";
			// Total adds the counts but subtracts the amounts. Example: 3 sales for 150.00 and 1
			// void for 20.00 print count 0004 and amount 130.00.
			renglon += "Total       " + formatter.format(total[2] + total[3]) + "  "
					+ Util.stringFormat(sistConfiguracion.getFormatoMonto().format(total[0] - total[1]), 14) + "\n" + finLinea;
		}

		return renglon;
	}

	/**
	 * 
	 * @return Contenido del reporte simple
	 */
	protected String contenido() throws VPosException {

		String body = "";
		// Each record is split into 32 tagged fields. Array slot i holds tag i+1, so campos[3] is
		// tag 4.
		String[] campos = new String[32];
		int countRec = 0;

		// The detail file is the control file Financiera writes: getPath, then the vtId folder when
		// isActivada, then archivosControl/<vtId>.txt.
		this.archivoDetalle = sistConfiguracion.getPath();
		if (sistConfiguracion.isActivada()) {
			this.archivoDetalle += this.vtId + File.separator;
		}
		this.archivoDetalle += CONTROL_FILE_ROOT + File.separator + vtId + ".txt";

		// leer archivo de detalle
		if (Util.existeArchivo(this.archivoDetalle)) {
			String registro;
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(this.archivoDetalle));
				// Records are printed in file order; this layout does no sorting.
				while ((registro = in.readLine()) != null) {
					countRec++;
					// obtener campos del registro
					for (int i = 0; i < campos.length; i++) {
						// Each field is pulled from the raw line by its tag number, as a string
						// "1" to "32".
						campos[i] = Util.tagMessage(registro, new Integer(i + 1).toString());
					}

					// ajustes de valores
					// Voids are written with code 161 or 163; the report knows them as 0161.
					campos[0] = campos[0].matches("16[13]") ? "0161" : campos[0];
					// Underscores become spaces, and "CHECK" in any case becomes "Cheque" so that
					// detalleTransaccion prints the cheque label.
					campos[3] = campos[3].replace('_', ' ');
					campos[3] = campos[3].toUpperCase().equals("CHECK") ? "Cheque" : campos[3];

					// The bank name is looked up from field 2 for every record.
					body += "Banco: " + sistConfiguracion.getPayment(campos[1]) + "\n";
					body += this.detalleTransaccion(campos, 1);
					// Totals must be updated per record, since pie reads the arrays only after the
					// loop ends.
					this.actualizarTotales(campos);
				}
				// An existing but empty file yields a report with no lines and no totals footer.
				if (countRec > 0) {
					body += this.pie();
				}

			} catch (IOException e) {
				// Both read and close failures are reported with code KA.
				throw new VPosException("KA");
			} finally {

				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					throw new VPosException("KA");
				}
			}
		}
		else {
			// A missing detail file still produces a report, which voucherCierre saves.
			body += finLinea + "SIN TRANSACCIONES PENDIENTES\nPOR CERRAR" + finLinea;
		}
		return body;
	}

	protected void actualizarTotales(String[] campos) throws VPosException {

		int indice = 0;
		String tipo;
		// Field 5 is parsed as the amount. A value that is not a number throws a
		// NumberFormatException, not a VPosException.
		double amount = new Double(campos[4]).doubleValue();
		VPos.logVPos.logMessage("actualizarTotales: Entrada", this.getClass().toString(), "actualizarTotales", 1);

		// Las anulaciones (0161) llevan el tipo original en el campo 15
		if (campos[0].equals("0161")) {
			tipo = campos[14];
			indice = 1;
		} else {
			tipo = campos[0];
		}

		// parseInt drops leading zeros, so "0141" and "141" both land on case 141. Codes not
		// listed reach only totalGeneral.
		switch (Integer.parseInt(tipo)) {
			case 131:
				this.totalCheque[indice + 2] += 1;
				this.totalCheque[indice] += amount;
				break;
			case 141:
			case 142:
			case 143:
			case 187:
			case 189:
			case 196:
				// Field 16 equal to "C" counts as credit. Any other value, empty included, goes to
				// the private totals.
				if (campos[15].equals("C"))
				{
					this.totalCredito[indice + 2] += 1;
					this.totalCredito[indice] += amount;
				}
				else
				{
					this.totalCredPriv[indice + 2] += 1;
					this.totalCredPriv[indice] += amount;
				}
				break;
			case 144:
			case 145:
			case 146:
			case 147:
			case 149:
			case 188:
			case 190:
				this.totalDebito[indice + 2] += 1;
				this.totalDebito[indice] += amount;
				break;
		}

		// Every record counts once in the grand total, whatever its code.
		this.totalGeneral[indice + 2] += 1;
		this.totalGeneral[indice] += amount;
		VPos.logVPos.logMessage("actualizarTotales: Salida", this.getClass().toString(), "actualizarTotales", 1);
	}

	/**
	 * 
	 * @return Pie del reporte simple con los totales
	 */
	protected String pie() {

		String dateFormat2 = "dd/MM/yyyy , HH:mm:ss";

		SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat2);
		String footer = "";
		// The footer repeats the store header and time, then prints one totals block per group.
		footer += "\n" + finLinea;
		footer += "_________________________________\n" + finLinea;
		footer += sistConfiguracion.getEncabezado1() + "\n";
		footer += sistConfiguracion.getEncabezado4() + "\n";
		footer += "CIERRE: " + sdf2.format(today) + "\n";
		footer += "     CIERRE CONCILIADO  \n" + finLinea;

		// Groups whose four slots are all zero are left out, unless totalCero is set.
		footer += this.renglonTotales1("", "DEBITO", this.totalDebito);
		footer += this.renglonTotales1("", "CREDITO", this.totalCredito);
		footer += this.renglonTotales1("", "CHEQUES", this.totalCheque);
		footer += this.renglonTotales1("", "PRIVADAS", this.totalCredPriv);
		footer += this.renglonTotales1("", "TOTAL GENERAL", this.totalGeneral);
		return footer;
	}

	/**
	 * 
	 * @return Contenido del reporte compuesto
	 */
	protected String contenidoCompuesto() throws VPosException {

		String body = "";
		String lote;
		BufferedReader in = null;

		// The detail path is built the same way as in contenido.
		this.archivoDetalle = sistConfiguracion.getPath();

		// agregar nombre de la carpeta
		if (sistConfiguracion.isActivada()) {
			this.archivoDetalle += this.vtId + File.separator;
		}
		this.archivoDetalle += CONTROL_FILE_ROOT + File.separator + vtId + ".txt";

		// leer archivo de detalle
		if (Util.existeArchivo(this.archivoDetalle)) {

			try {
				String registro;
				String nuevoBanco = "";
				String nombreBanco = "";
				String nuevaMarca = "";
				String[] campos = new String[32];
				lote = "";
				// Establecemos las variables.
				ArrayList detalle = new ArrayList();
				boolean first = true;
				boolean firstMarca = true;
				int countRec = 1;

				in = new BufferedReader(new FileReader(this.archivoDetalle));

				// Llenamos el arrayList con las transacciones.
				while ((registro = in.readLine()) != null) {
					// The whole file is read into memory first, because sorting needs every
					// record.
					detalle.add(registro);
				}
				// The grouping below assumes that records of one bank (field 2), and within it of
				// one brand (field 4), come out adjacent after this sort.
				Comparator cTest = new OrdenarDetalle(2, 4, 12, 13, 0);

				// Ordenamos el arrayList segun los parametros del objeto
				// creado
				Collections.sort(detalle, cTest);

				// Obtenemos los valores del arrayList

				Iterator alIt = detalle.iterator();
				while (alIt.hasNext()) {
					registro = (String) alIt.next();
					// obtener campos del registro
					for (int i = 0; i < campos.length; i++) {
						campos[i] = Util.tagMessage(registro, new Integer(i + 1).toString());

					}

					// ajustes de valores
					campos[0] = campos[0].matches("16[13]") ? "0161" : campos[0];
					campos[3] = campos[3].replace('_', ' ');
					campos[3] = campos[3].toUpperCase().equals("CHECK") ? "Cheque" : campos[3];

					// The first record sets the current bank and brand, so it is not taken as a
					// change.
					if (countRec == 1) {
						nuevoBanco = campos[1];
						nuevaMarca = campos[3];
					}
					// Ver si tenemos un cambio de banco

					if (!campos[1].equals(nuevoBanco)) {
						nuevoBanco = campos[1];
						first = true;

						// Cerrar el total de la marca del banco anterior
						if (sistConfiguracion.isTotalMarca())
						{
							body += this.totalMarca(nuevaMarca);
							nuevaMarca = campos[3];
							firstMarca = true;
						}
						if (sistConfiguracion.isResumenBanco())
						{
							body += this.piePayment(nombreBanco, lote);
						}
						body += "-----------------------------------\n";
						// Only the per-bank totals are cleared; transaccionMap and totalGeneral
						// keep adding up.
						this.inicializarTotales();
					}

					if (first) {
						countRec++;
						nuevoBanco = campos[1];
						first = false;
						nombreBanco = sistConfiguracion.getPayment(campos[1]);
						// The batch number from field 14 goes through Integer, so leading zeros
						// are dropped: "000123" becomes "123". A non-numeric value throws.
						lote = new Integer(campos[13]).toString();
						body += finLinea + "Banco: " + nombreBanco;
						body += "  Lote: " + lote + "\n" + finLinea;
					}

					// The record is added to the totals before the brand check. The new brand's
					// key therefore already exists when totalMarca later prints it.
					actualizarDetalle(campos);
					if (sistConfiguracion.isTotalMarca())
					{
						// Ver si tenemos un cambio de marca
						if (!campos[3].equals(nuevaMarca))
						{
							// The totals of the brand just finished are printed before the new
							// brand heading.
							body += this.totalMarca(nuevaMarca);
							nuevaMarca = campos[3];
							firstMarca = true;
						}
						if (firstMarca)
						{
							body += nuevaMarca + ":\n" + finLinea;
							firstMarca = false;
						}
					}

					// With brand grouping the per-record type line is left out, because the brand
					// heading already shows it.
					body += (sistConfiguracion.isTotalMarca()) ? this.detalleTransaccion(campos, 0) : this.detalleTransaccion(campos, 1);
				}

				// Writes each transaccionMap key and its four values to standard output; the
				// report text is not affected.
				Iterator it = transaccionMap.keySet().iterator();
				while (it.hasNext()) {
					Object obj = it.next();
					System.out.println((String) obj);
					for (int i = 0; i < 4; i++) {
						System.out.println(((double[]) transaccionMap.get((String) obj))[i]);
					}
					System.out.println("");
				}

				// The last brand and bank have no following change to close them, so they are
				// closed here.
				if (sistConfiguracion.isTotalMarca())
				{
					body += this.totalMarca(nuevaMarca);
				}
				if (sistConfiguracion.isResumenBanco())
				{
					body += this.piePayment(nombreBanco, lote);
				}
				body += "-----------------------------------\n";
				// The consolidated section appears only with two or more banks and when the
				// configuration enables it.
				if (countRec > 2 && sistConfiguracion.isConsolidado()) {
					body += this.consolidado();
				}

			} catch (IOException e) {
				throw new VPosException("KA");
			} finally {

				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					throw new VPosException("KA");
				}
			}
		}
		else {
			body += finLinea + "SIN TRANSACCIONES PENDIENTES\nPOR CERRAR" + finLinea;
		}
		return body;
	}

	protected String piePayment(String banco, String lote) {

		String pie = "";
		// A zero row is used for missing keys when totalCero asks for every row.
		double grupoCero[] = { 0, 0, 0, 0 };

		// A blank line is added only when there are no brand totals, since totalMarca already adds
		// one before this block.
		if (!sistConfiguracion.isTotalMarca())
		{
			pie += finLinea;
		}
		pie += "-----------------------------------\n";
		pie += "   RESUMEN DE TOTALES POR BANCO\n";
		pie += "   " + banco.toUpperCase() + " Lote: " + lote + "\n";
		pie += "-----------------------------------\n";

		// Group keys come from actualizarDetalle: the credit, ticket and private groups. Debit and
		// cheque have no group of their own, so their rows read the brand keys made from
		// upper-cased field 4, such as "CHEQUE" shown under "CHEQUES".
		pie += transaccionMapBanco.containsKey("DEBITO MAESTRO") ? this.renglonTotales1("", "DEBITO", (double[]) transaccionMapBanco.get("DEBITO MAESTRO"))
				: this.totalCero ? this.renglonTotales1("", "DEBITO", grupoCero) : "";
		pie += transaccionMapBanco.containsKey("CREDITO") ? this.renglonTotales1("", "CREDITO", (double[]) transaccionMapBanco.get("CREDITO")) : this.totalCero ? this
				.renglonTotales1("", "CREDITO", grupoCero) : "";
		pie += transaccionMapBanco.containsKey("CHEQUE") ? this.renglonTotales1("", "CHEQUES", (double[]) transaccionMapBanco.get("CHEQUE"))
				: this.totalCero ? this.renglonTotales1("", "CHEQUES", grupoCero) : "";
		pie += transaccionMapBanco.containsKey("TICKET ALIMENTACION") ? this.renglonTotales1("", "TICKET ALIMENTACION", (double[]) transaccionMapBanco
				.get("TICKET ALIMENTACION")) : this.totalCero ? this.renglonTotales1("", "TICKET ALIMENTACION", grupoCero) : "";
		pie += transaccionMapBanco.containsKey("CREDITO PRIVADO") ? this.renglonTotales1("", "CREDITO PRIVADO", (double[]) transaccionMapBanco
				.get("CREDITO PRIVADO")) : this.totalCero ? this.renglonTotales1("", "CREDITO PRIVADO", grupoCero) : "";
		pie += this.renglonTotales1("", "TOTAL BANCO", totalBanco);
		// The per-brand breakdown is printed only when enc2 is 1.
		if (sistConfiguracion.getEnc2() == 1) {
			pie += this.detalleBanco(banco);
		}
		return pie;
	}

	protected String detalleTransaccion(String[] campos, int tipo) {

		String detalle = "";

		// Field 4 decides the label; after the rename in the readers, cheque records show "Cheque
		// :".
		detalle += campos[3].toUpperCase().equals("CHEQUE") ? "Cheque : " : "Tarjeta: ";
		detalle += Util.decode(campos[2]) + "\n";

		// Type 1 adds a type line; the grouped report with brand totals passes 0.
		detalle += (tipo == 1 ? "Tipo: " + campos[3] + "\n" : "");

		Double recAmount = new Double(campos[4]);
		// Voids carry a minus sign here, but they are added to totals as positive amounts in the
		// void slots.
		String signo = campos[0].equals("0161") ? "-" : "";

		detalle += "Ref: " + campos[7] + '\t' + "Monto: " + signo + sistConfiguracion.getFormatoMonto().format(recAmount) + "\n";
		// The extra line is printed only when field 18 is not empty. It then also parses field 19,
		// which must be numeric too.
		if (!campos[17].equals("")) {
			detalle += "PL: " + sistConfiguracion.getFormatoMonto().format(new Double(campos[17])) + "   ";
			detalle += "Dif: " + sistConfiguracion.getFormatoMonto().format(new Double(campos[18])) + "\n";
		}

		// Date and time come from fields 12 and 13, and are printed only when detalle is 1.
		if (sistConfiguracion.getDetalle() == 1) {
			detalle += "Fecha: " + campos[11] + " Hora: " + campos[12] + "\n";
		}
		return detalle;
	}

	protected String detalleBanco(String banco) {

		String detalle = "";
		double grupoCero[] = { 0, 0, 0, 0 };

		detalle += "-----------------------------------\n";
		detalle += " DETALLES TOTALES " + banco + "\n";
		detalle += "-----------------------------------\n";

		// A title passed to renglonTotales1 is printed only if that row is; a heading over an
		// inactive brand disappears when totalCero is false.
		detalle += "CREDITO\n" + finLinea;
		detalle += transaccionMapBanco.containsKey("VISA") ? this.renglonTotales1("", "VISA", (double[]) transaccionMapBanco.get("VISA")) : this.totalCero
				? this.renglonTotales1("", "VISA", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("MASTER CARD") ? this.renglonTotales1("", "MASTER CARD", (double[]) transaccionMapBanco.get("MASTER CARD"))
				: this.totalCero ? this.renglonTotales1("", "MASTER CARD", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("DINERS") ? this.renglonTotales1("", "DINERS", (double[]) transaccionMapBanco.get("DINERS")) : this.totalCero
				? this.renglonTotales1("", "DINERS", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("AMEX") ? this.renglonTotales1("", "AMEX", (double[]) transaccionMapBanco.get("AMEX")) : this.totalCero
				? this.renglonTotales1("", "AMEX", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("SODEXO") ? this.renglonTotales1("TICKET ALIMENTACION", "SODEXO", (double[]) transaccionMapBanco.get("SODEXO"))
				: this.totalCero ? this.renglonTotales1("TICKET ALIMENTACION", "SODEXO", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("CESTA TICKET") ? this.renglonTotales1("", "CESTA TICKET", (double[]) transaccionMapBanco.get("CESTA TICKET"))
				: this.totalCero ? this.renglonTotales1("", "CESTA TICKET", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("CREDITO SAMBIL") ? this.renglonTotales1("CREDITO PRIVADO", "CREDITO SAMBIL", (double[]) transaccionMapBanco
				.get("CREDITO SAMBIL")) : this.totalCero ? this.renglonTotales1("CREDITO PRIVADO", "CREDITO SAMBIL", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("CREDITO SIGO") ? this.renglonTotales1("", "CREDITO SIGO", (double[]) transaccionMapBanco.get("CREDITO SIGO"))
				: this.totalCero ? this.renglonTotales1("", "CREDITO SIGO", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("CREDITO RATTAN") ? this.renglonTotales1("", "CREDITO RATTAN", (double[]) transaccionMapBanco.get("CREDITO RATTAN"))
				: this.totalCero ? this.renglonTotales1("", "CREDITO RATTAN", grupoCero) : "";
		detalle += transaccionMapBanco.containsKey("OTROS") ? this.renglonTotales1("", "OTROS", (double[]) transaccionMapBanco.get("OTROS")) : this.totalCero
				? this.renglonTotales1("", "OTROS", grupoCero) : "";

		return detalle;
	}

	/**
	 * Crea un archivo con el contenido del reporte. El nombre del archivo
	 * contiene el IdCaja concatenado con la fecha con la siguiente estructura
	 * yyyyMMdd.txt; si el archivo ya existe se agrega un número incremental
	 * al final del nombre.
	 */
	protected void voucherCierre(String reporte) throws VPosException {
		String file = "";
		String fileBase;
		BufferedWriter out = null;
		int i = 0;
		fileBase = sistConfiguracion.getPath();
		VPos.logVPos.logMessage("voucherCierre: Entrada", this.getClass().toString(), "voucherCierre", 1);

		String dateFormat = "yyyyMMdd";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		// The date is taken again here rather than from today, so a run that crosses midnight
		// names the file by the later day.
		String fecha = sdf.format(new Date());

		if (sistConfiguracion.isActivada()) {
			fileBase += this.vtId + File.separator;
		}
		fileBase += "Cierre_Caja_" + this.vtId + "_";
		file = fileBase + fecha + ".txt";

		// At most 25 names are tried: yyyyMMdd.txt, then yyyyMMdd1.txt up to yyyyMMdd24.txt. When
		// i reaches 25 the loop stops and KB is thrown without checking that last name.
		while (Util.existeArchivo(file) && i < 25) {
			i++;
			file = fileBase + fecha + i + ".txt";
		}

		if (i < 25) {
			try {
				// false opens the file fresh rather than appending, though the loop above has
				// already picked a name not in use.
				out = new BufferedWriter(new FileWriter(file, false));

				out.write(reporte);
				out.close();
				// archivoCierre is set only after a full write, so a failure leaves it empty.
				this.archivoCierre = file;

				// On a real close the detail file is removed once the report is saved; a pre-close
				// keeps it. This relies on archivoDetalle set earlier by contenido or
				// contenidoCompuesto.
				if (!this.precierre) {
					new File(this.archivoDetalle).delete();
				}

			} catch (IOException e) {
				throw new VPosException("KA");
			} finally {

				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					throw new VPosException("KA");
				}
			}
		} else {
			throw new VPosException("KB");
		}
		VPos.logVPos.logMessage("voucherCierre: Salida", this.getClass().toString(), "voucherCierre", 1);
	}

	/**
	 * Acumula los montos y cantidades de la transacción en los totales
	 * consolidados y por banco, según su tipo de pago y marca.
	 */
	protected void actualizarDetalle(String[] campos) {

		int indice = 0;
		String descripcion = "";
		String descLealtad = "";
		String codigo = "";
		double amount = 0;

		// As in actualizarTotales, a void takes its original code from field 15 and writes to
		// slots 1 and 3.
		if (campos[0].equals("0161"))
		{
			codigo = campos[14];
			indice = 1;
		}
		else
		{
			codigo = campos[0];
		}

		amount = new Double(campos[4]).doubleValue();
		// Codes are compared as four-digit strings with leading zeros: "0147" maps to 'S', "0149"
		// to 'M', "0131" to ' '. Any other code uses the first character of field 16, or 'D' when
		// it is empty.
		char tipo = codigo.equals("0147") ? 'S' : codigo.equals("0149") ? 'M' : codigo.equals("0131") ? ' '
				: campos[15].equals("") ? 'D' : campos[15].charAt(0);

		switch (tipo) {
			case ('C'):
			case ('P'):
			case ('T'):
				// 'C' and 'T' both count as "CREDITO"; only 'P' adds " PRIVADO".
				descripcion = "CREDITO" + (tipo == 'P' ? " PRIVADO" : "");

				// If loyalty is not printed for credit and field 20 is set, field 19 replaces the
				// amount. A label of field 20 plus the brand then gets field 18 separately.
				if (!sistConfiguracion.isImprimeLealtadCredito() && !campos[19].equals("")) {
					amount = new Double(campos[18]).doubleValue();

					descLealtad = campos[19] + " " + campos[3];
				}
				totalesPago(descripcion, 4, transaccionMap, indice, amount);
				totalesPago(descripcion, 4, transaccionMapBanco, indice, amount);

				// A ' ' (cheque) code, 'D', or any unlisted character adds no group total here,
				// only the brand total below.
				break;
			case ('S'):
			case ('M'):
				totalesPago("TICKET ALIMENTACION", 4, transaccionMap, indice, amount);
				totalesPago("TICKET ALIMENTACION", 4, transaccionMapBanco, indice, amount);

				break;
			case ('D'):
				if (!sistConfiguracion.isImprimeLealtadDebito() && !campos[19].equals("")) {
					amount = new Double(campos[18]).doubleValue();
					descLealtad = campos[19] + " " + campos[3];

				}
		}

		// Every record adds to its brand key, the upper-cased field 4. totalMarca and the brand
		// rows read this key.
		descripcion = campos[3].toUpperCase();
		totalesPago(descripcion, 4, transaccionMap, indice, amount);
		totalesPago(descripcion, 4, transaccionMapBanco, indice, amount);

		// Bank and grand totals count each record once. When a loyalty split applies, their amount
		// is rebuilt below from both parts.
		this.totalBanco[indice] += amount;
		this.totalBanco[indice + 2] += 1;

		this.totalGeneral[indice] += amount;
		this.totalGeneral[indice + 2] += 1;

		if (!descLealtad.equals("")) {

			// Example, credit with loyalty: field 19 is 80 and field 18 is 20. CREDITO and the
			// brand each get 80 with count 1, the loyalty label gets 20 with count 1, and the bank
			// and grand totals get 100 with count 1.
			amount = new Double(campos[17]).doubleValue();
			totalesPago(descLealtad, 4, transaccionMap, indice, amount);
			totalesPago(descLealtad, 4, transaccionMapBanco, indice, amount);
			this.totalBanco[indice] += amount;
			this.totalGeneral[indice] += amount;
		}
	}

	protected void totalesPago(String nombre, int maximo, Map transaccion, int indice, double amount) {

		// A new array is filled from the stored one and put back under the same key. Every call
		// passes maximo 4.
		double[] pago = new double[maximo];

		if (transaccion.containsKey(nombre)) {
			for (int i = 0; i < maximo; i++) {
				pago[i] = ((double[]) transaccion.get(nombre))[i];
			}
		} else {
			for (int i = 0; i < maximo; i++) {
				pago[i] = 0;
			}
		}
		// indice is 0 for sales or 1 for voids, so indice + 2 is the matching count slot. Example:
		// a void of 20 under a new key stores [0, 20, 0, 1].
		pago[indice] += amount;
		pago[indice + 2] += 1;
		transaccion.put(nombre, pago);

	}

	protected String consolidado() {

		String consolidado = "";
		double grupoCero[] = { 0, 0, 0, 0 };

		// Built from transaccionMap and totalGeneral, so these lines sum every bank in the file.
		consolidado += this.encabezadoReporteCompuesto(0);
		consolidado += "RESUMEN DE TOTALES CONSOLIDADOS\n" + finLinea;
		consolidado += transaccionMap.containsKey("DEBITO MAESTRO") ? this.renglonTotales1("", "DEBITO MAESTRO", (double[]) transaccionMap.get("DEBITO MAESTRO")) : this.totalCero
				? this.renglonTotales1("", "DEBITO MAESTRO", grupoCero) : "";
		consolidado += transaccionMap.containsKey("CREDITO") ? this.renglonTotales1("", "CREDITO", (double[]) transaccionMap.get("CREDITO")) : this.totalCero ? this
				.renglonTotales1("", "CREDITO", grupoCero) : "";
		consolidado += transaccionMap.containsKey("CHEQUE") ? this.renglonTotales1("", "CHEQUES", (double[]) transaccionMap.get("CHEQUE")) : this.totalCero ? this
				.renglonTotales1("", "CHEQUES", grupoCero) : "";
		consolidado += transaccionMap.containsKey("TICKET ALIMENTACION") ? this.renglonTotales1("", "TICKET ALIMENTACION", (double[]) transaccionMap
				.get("TICKET ALIMENTACION")) : this.totalCero ? this.renglonTotales1("", "TICKET ALIMENTACION", grupoCero) : "";
		consolidado += transaccionMap.containsKey("CREDITO PRIVADO") ? this.renglonTotales1("", "CREDITO PRIVADO", (double[]) transaccionMap.get("CREDITO PRIVADO"))
				: this.totalCero ? this.renglonTotales1("", "CREDITO PRIVADO", grupoCero) : "";
		consolidado += this.renglonTotales1("", "TOTAL GENERAL", this.totalGeneral);
		consolidado += this.detalleConsolidado();

		return consolidado;
	}

	protected String detalleConsolidado() {

		String detalle = "";
		double grupoCero[] = { 0, 0, 0, 0 };

		detalle += "-----------------------------------\n";
		detalle += "TOTALES DETALLADOS DEL CONSOLIDADO\n";
		detalle += "-----------------------------------\n";

		// The brand rows mirror detalleBanco but read the report-wide map.
		detalle += transaccionMap.containsKey("VISA") ? this.renglonTotales1("CREDITO", "VISA", (double[]) transaccionMap.get("VISA")) : this.totalCero ?

		this.renglonTotales1("", "VISA", grupoCero) : "";
		detalle += transaccionMap.containsKey("MASTER CARD") ? this.renglonTotales1("", "MASTER CARD", (double[]) transaccionMap.get("MASTER CARD"))
				: this.totalCero ? this.renglonTotales1("", "MASTER CARD", grupoCero) : "";
		detalle += transaccionMap.containsKey("DINERS") ? this.renglonTotales1("", "DINERS", (double[]) transaccionMap.get("DINERS")) : this.totalCero
				? this.renglonTotales1("", "DINERS", grupoCero) : "";
		detalle += transaccionMap.containsKey("AMEX") ? this.renglonTotales1("", "AMEX", (double[]) transaccionMap.get("AMEX")) : this.totalCero
				? this.renglonTotales1("", "AMEX", grupoCero) : "";
		detalle += transaccionMap.containsKey("SODEXO") ? this.renglonTotales1("TICKET ALIMENTACION","SODEXO", (double[]) transaccionMap.get("SODEXO")) : this.totalCero 
				? this.renglonTotales1("TICKET ALIMENTACION", "SODEXO",grupoCero): "";
		detalle += transaccionMap.containsKey("CESTA TICKET") ? this.renglonTotales1("", "CESTA TICKET", (double[]) transaccionMap.get("CESTA TICKET"))
				: this.totalCero ? this.renglonTotales1("", "CESTA TICKET", grupoCero) : "";
		detalle += transaccionMap.containsKey("CREDITO SAMBIL") ? this.renglonTotales1("CREDITO PRIVADO", "CREDITO SAMBIL", (double[]) transaccionMap.get("CREDITO SAMBIL"))
				: this.totalCero ? this.renglonTotales1("CREDITO PRIVADO", "CREDITO SAMBIL", grupoCero) : "";
		detalle += transaccionMap.containsKey("CREDITO SIGO") ? this.renglonTotales1("", "CREDITO SIGO", (double[]) transaccionMap.get("CREDITO SIGO")) : this.totalCero
				? this.renglonTotales1("", "CREDITO SIGO", grupoCero) : "";
		detalle += transaccionMap.containsKey("CREDITO RATTAN") ? this.renglonTotales1("", "CREDITO RATTAN", (double[]) transaccionMap.get("CREDITO RATTAN"))
				: this.totalCero ? this.renglonTotales1("", "CREDITO RATTAN", grupoCero) : "";
		detalle += transaccionMap.containsKey("OTROS") ? this.renglonTotales1("", "OTROS", (double[]) transaccionMap.get("OTROS")) : this.totalCero
				? this.renglonTotales1("", "OTROS", grupoCero) : "";

		detalle += "-----------------------------------" + finLinea;

		return detalle;
	}

	protected void inicializarTotales() {

		// New objects are made rather than cleared, so arrays already fetched from the old map are
		// left as they were.
		transaccionMapBanco = new HashMap();
		totalBanco = new double[] { 0d, 0d, 0d, 0d };

	}

	protected String totalMarca(String viejoTipo) {

		String retorno = "";
		retorno += finLinea;
		// The brand is upper-cased to match the key actualizarDetalle stored from field 4.
		retorno += this.renglonTotales1("", "TOTALES " + viejoTipo.toUpperCase(), (double[]) transaccionMapBanco.get(viejoTipo.toUpperCase()));

		return retorno;
	}

	/**
	 * Returns an empty string until voucherCierre has saved a report.
	 */
	public String getArchivoCierre() {
		return this.archivoCierre;
	}

}
