package beans;

/**
 * Stand-in for the outside zenbeMex library's transaction bean (not its code): one transaction
 * code of transcode.xml, as XMLMessage.getTranscodeInfo returns it.
 */
public class Transaction {
	private final String procCode, reqBmp;

	public Transaction(String procCode, String reqBmp) {
		this.procCode = procCode;
		this.reqBmp = reqBmp;
	}

	/** Processing code (field 3) the transaction sends with its default account. */
	public String getProcCode() {
		return procCode;
	}

	/** Bitmap of the private fields (field 62) in hexadecimal, 8 digits. */
	public String getReqBmp() {
		return reqBmp;
	}
}
