/*
 * Adds a "msgId" field set to "1" to each outgoing command and logs its transaction id, then
 * passes it to the inherited encoder to build the frame bytes.
 */
package b2b.platform.connector.ConnectorAsynch;

import b2b.platform.base.ILog;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Log;

public class ConnectorAsynch extends ConnectorSocketBiAsynch implements ILog
{
	String transactionId = "";
	String terminalId = "";	


	protected byte[] encode(IsoCmdTransport pTx) throws Exception
	{
		double t1 = System.currentTimeMillis();
		double t3 = 0;
		pTx.addField( "msgId" , "1" );
		Log.traza("Connector - ENCODE; TransactionId= "+pTx.getTransactionId(),this,"Connetor",
				16,262144);

		return super.encode(pTx);

	}

}
