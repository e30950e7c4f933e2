package ve.com.megasoft.example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.DatosTeclado;

/**
 * Programa de ejemplo: hace la parte del punto de venta que llama a VPos.
 * <pre>
 * java ve.com.megasoft.example.Ejemplo &lt;carpeta de configuracion&gt; &lt;llamada&gt; [argumentos...] [+ &lt;llamada&gt; [argumentos...]]...
 * </pre>
 * Crea un VPos sobre la carpeta y hace cada llamada en orden sobre el mismo VPos (lecturaBanda y luego
 * datosExternos, por ejemplo). Los argumentos van en el orden de la llamada; los que faltan son "" (o 0),
 * y los que sobran van al arreglo de parametros adicionales. Tras cada llamada imprime los resultados
 * no vacios, o el mensaje de la VPosException.
 */
public class Ejemplo {

	private static final String[] RESULTADOS = { "getCodRespuesta", "getMensajeRespuesta", "getNumeroAutorizacion",
			"getNombreAutorizador", "getNumSeq", "getNumeroReferencia", "getNumeroLote", "getNumeroTerminal",
			"getMarcaTarjeta", "getAmount", "getNombreVoucher", "getArchivoCierre", "getArchivoTest",
			"getNombreCliente", "getNumeroTarjeta", "getTipoTarjeta", "getFechaVencimiento", "getMensajeError",
			"getNumeroCheque", "getNumeroCuenta", "getRecibo" };

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("uso: Ejemplo <carpeta de configuracion> <llamada> [argumentos...] [+ <llamada> [argumentos...]]...");
			System.exit(2);
		}
		String carpeta = args[0].endsWith("/") ? args[0] : args[0] + "/";
		// -DtecladoVirtual=true: un punto de venta de pantalla tactil, cuyos dialogos toman los datos con el teclado virtual
		VPos vpos = Boolean.getBoolean("tecladoVirtual") ? new VPos(carpeta, new DatosTeclado(true, true, false, null)) : new VPos(carpeta);
		System.out.println("VPos " + VPos.getVersion() + " configurado con " + carpeta);
		int estado = 0;
		for (int i = 1; i < args.length && estado == 0; i++) {
			List<String> llamada = new ArrayList<String>();
			while (i < args.length && !args[i].equals("+"))
				llamada.add(args[i++]);
			estado = llamar(vpos, llamada.get(0), llamada.subList(1, llamada.size()));
		}
		System.exit(estado);
	}

	/** Hace una llamada e imprime lo que devuelve; 1 si termina con VPosException. */
	static int llamar(VPos vpos, String nombre, List<String> argumentos) throws Exception {
		Method metodo = elegir(nombre, argumentos.size());
		Class<?>[] tipos = metodo.getParameterTypes();
		Object[] valores = new Object[tipos.length];
		for (int j = 0; j < tipos.length; j++) {
			String valor = j < argumentos.size() ? argumentos.get(j) : "";
			if (tipos[j] == String[].class)
				valores[j] = argumentos.subList(Math.min(j, argumentos.size()), argumentos.size()).toArray(new String[0]);
			else if (tipos[j] == int.class)
				valores[j] = valor.equals("") ? 0 : Integer.parseInt(valor);
			else
				valores[j] = valor;
		}
		System.out.println(nombre + " " + argumentos);
		try {
			Object retorno = metodo.invoke(vpos, valores);
			if (retorno != null)
				System.out.println("  retorno = " + retorno);
		} catch (InvocationTargetException e) {
			System.out.println("  " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
			return 1;
		}
		for (String resultado : RESULTADOS) {
			String valor = String.valueOf(VPos.class.getMethod(resultado).invoke(vpos)).trim();
			if (!valor.equals("") && !valor.equals("0") && !valor.equals("null"))
				System.out.println("  " + resultado + " = " + valor);
		}
		return 0;
	}

	/**
	 * La sobrecarga con menos parametros que recibe todos los argumentos; si ninguna, una cuyo String[]
	 * final toma los que sobran.
	 */
	static Method elegir(String nombre, int cantidad) throws NoSuchMethodException {
		Method elegido = null;
		int menor = Integer.MAX_VALUE;
		for (Method m : VPos.class.getMethods()) {
			int n = m.getParameterCount();
			int puntos = n >= cantidad ? n : (n > 0 && m.getParameterTypes()[n - 1] == String[].class) ? 1000 + n : -1;
			if (m.getName().equals(nombre) && puntos >= 0 && puntos < menor) {
				elegido = m;
				menor = puntos;
			}
		}
		if (elegido == null)
			throw new NoSuchMethodException("VPos." + nombre + " con " + cantidad + " argumentos");
		return elegido;
	}
}
