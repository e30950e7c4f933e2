/*
 * A pinpad model that inherits all behaviour from Verifone, adding nothing of its own.
 */
package ve.com.megasoft.comm.serial;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

public class SC5000 extends Verifone
{
	public SC5000(Sistema sistema,String vtId) throws VPosException
	{	
		super(sistema,vtId);
	}

}
