/*
 * Read and write access to a transaction id, a terminal id and a flag marking the object as a
 * response.
 */
package b2b.platform.base;

public interface ITransaction {
	public String getTransactionId();
	public void setTransactionId(String transactionid);
	public String getTerminalId();
	public void setTerminalId(String terminalId);
	public boolean isResponse();
	public void setResponse(boolean result);
}
