package b2b.util.mscomm;

import b2b.util.MyString;
import b2b.util.log.Log;

public class TcpIpComm {
	
	private MSSocketIO s = null;
	
	/**
	 * Opens one connection per exchange, sends cmd as a single line, waits up to 38 s and always
	 * closes the socket. Returns null if connecting, writing or reading fails.
	 */
	public String intercambio(String cmd, String dirIP, int puerto){
		String METODO = "intercambio";
		String respuesta = null;
		try{
			try{
				s = new MSSocketIO(dirIP,puerto) ;
				s.writeLine(cmd);
				try{
					respuesta = s.readLine(38000); // 38 segundos de espera
				}catch(Exception ee){
					respuesta = null;
				}
			}catch(Exception e){
				Log.error(e, "Exception: "+e.getMessage(), "TcpIpComm intercambio");
				respuesta = null;
			}
		}catch(Throwable e){}
		if (s != null){
			try{
				s.close();
			}catch(Exception e){}
			s = null;
		}
		return(respuesta);
	}
	
	/**
	 * Splits cmd on ';' and handles only the first 'fields' fields. Each field is sent in
	 * blockSize chunks, and the second reply field of each chunk, minus its first two chars, is
	 * joined back together.
	 */
	public String multiBlockHSM(String cmd, String dirIP, int puerto, int blockSize, int fields, String DekKey){
		String METODO = "intercambio";
		String respuesta = null;
		String campo = "", campos = "", block = "";
		int i = 0;
		boolean exception = false;
		int blocks = 0;
		//campos debe regresar cada campo separado por ';', igual que cmd.
		//Cada campo (de cmd) cuya longitud sea mayor que blockSize, se parte en bloques segun blockSize.
		try{
			try{
				s = new MSSocketIO(dirIP,puerto) ;
				String[] field = MyString.split(cmd,';');
				for (int j = 0; j < fields; j++){
					// Integer division: a length of 20 with blockSize 8 gives 2 blocks covering
					// chars 0-15, so chars 16-19 are not sent. A field shorter than blockSize
					// yields an empty result.
					blocks = field[j].length()/blockSize;
					campo = "";
					for (i = 0; i < blocks && !exception; i++){
						block = field[j].substring(i*blockSize,(i*blockSize)+(blockSize));
						s.writeLine("[AODESD;BS"+DekKey+";AK"+block+";]");
						try{
							respuesta = s.readLine(38000); // 38 segundos de espera
						}catch(Exception ee){
							respuesta = null;
							campos = null;
							exception = true;
						}
						// The reply must have at least two ';' parts, the second with a two-char
						// prefix. Otherwise the exception below sets the whole result to null.
						String[] x = MyString.split(respuesta,';');
						campo += x[1].substring(2,x[1].length());
					}
					// Each result field ends with ';', so two fields give "AB;CD;".
					campos += campo+";";
				}
			}catch(Exception e){
				Log.error(e, "Exception: "+e.getMessage(), "TcpIpComm intercambio");
				campos = null;
			}
		}catch(Throwable e){}
		if (s != null){
			try{
				s.close();
			}catch(Exception e){}
			s = null;
		}
		return(campos);
	}
}
