/*
 * Defines three custom logging levels just above SEVERE; DETALLE is the lowest, so a DETALLE
 * threshold admits all three and a SIMPLE threshold admits only SIMPLE.
 */
package ve.com.megasoft.log;

import java.util.logging.Level;

class VposLevel extends Level {
	
	private static final long serialVersionUID = 1L;
	
	public static final Level DETALLE = new VposLevel("DETALLE", SEVERE.intValue() + 1);
	public static final Level BASICO = new VposLevel("BASICO", SEVERE.intValue() + 2);
	public static final Level SIMPLE = new VposLevel("SIMPLE", SEVERE.intValue() + 3);
	
	
	public VposLevel(String name, int value) {
		super(name, value);
	}
	
}
