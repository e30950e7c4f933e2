/*
 * Shared constants: numeric transaction type codes, with -1 for the pseudo transaction, and the
 * names of three cryptogram kinds as strings.
 */
package ve.com.megasoft.util;

public interface EMVTypeTransaction {
	
	public static final int SALE_TRANSACTION					= 0x00,
							CASHBACK_TRANSACTION				= 0x01,
							SALE_CASHBACK_TRANSACTION			= 0x09,
							PSEUDO_TRANSACTION				    = -1;	
	public static final String ARQC                             = "ARQC",
							TC           						= "TC",
							AAC            						= "AAC";

}
