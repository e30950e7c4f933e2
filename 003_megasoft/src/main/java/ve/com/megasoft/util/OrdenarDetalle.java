/*
 * Orders strings by up to five keys. Each key is read from the string through Util.tagMessage,
 * using a column index as the tag name, and keys are compared case-insensitively. The first key
 * that differs decides the order, and the fifth key alone settles every remaining tie.
 */
package ve.com.megasoft.util;

import java.util.Comparator;

public class OrdenarDetalle implements Comparator{
	int colIndex;
	int colIndex1;
	int colIndex2;
	int colIndex3;
	int colIndex4;

	/**
	 * Only the first key is set here; the other four indices stay 0, so every later key is looked
	 * up with tag "0".
	 */
	public OrdenarDetalle(int colIndex) {
		this.colIndex = colIndex;
	}

	public OrdenarDetalle(int colIndex, int colIndex1, int colIndex2,
			int colIndex3, int colIndex4) {
		super();
		this.colIndex = colIndex;
		this.colIndex1 = colIndex1;
		this.colIndex2 = colIndex2;
		this.colIndex3 = colIndex3;
		this.colIndex4 = colIndex4;
	}

	public int compare(Object a, Object b){

		// Both arguments must be Strings, or the cast throws ClassCastException.
		String v1 = (String)a;
		String v2 = (String)b;

		String v1p1 = Util.tagMessage(v1, new Integer(colIndex).toString());
		String v2p1 = Util.tagMessage(v2, new Integer(colIndex).toString());

		String v1p2 = Util.tagMessage(v1, new Integer(colIndex1).toString());
		String v2p2 = Util.tagMessage(v2, new Integer(colIndex1).toString());

		String v1p3 = Util.tagMessage(v1, new Integer(colIndex2).toString());
		String v2p3 = Util.tagMessage(v2, new Integer(colIndex2).toString());

		String v1p4 = Util.tagMessage(v1, new Integer(colIndex3).toString());
		String v2p4 = Util.tagMessage(v2, new Integer(colIndex3).toString());

		String v1p5 = Util.tagMessage(v1, new Integer(colIndex4).toString());
		String v2p5 = Util.tagMessage(v2, new Integer(colIndex4).toString());

		// Keys that are equal apart from case fall through to the next key instead of returning a
		// result.
		if(!v1p1.equalsIgnoreCase(v2p1))
			return v1p1.compareToIgnoreCase(v2p1);

		if(!v1p2.equalsIgnoreCase(v2p2))
			return v1p2.compareToIgnoreCase(v2p2);

		if(!v1p3.equalsIgnoreCase(v2p3))
			return v1p3.compareToIgnoreCase(v2p3);

		if(!v1p4.equalsIgnoreCase(v2p4))
			return v1p4.compareToIgnoreCase(v2p4);

		// After four equal keys, this comparison also returns 0 when the fifth keys match.
		return v1p5.compareToIgnoreCase(v2p5);
	}
}
