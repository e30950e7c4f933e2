/*
 * Builds the key ConnectorSocketBiAsynch uses to match each stored request with its later
 * response.
 */
package b2b.platform.connector.ConnectorAsynchProvincial;

import b2b.platform.base.ITransaction;
import b2b.util.MyString;

public class ConnectorGetKey {

   protected String getKey( ITransaction cmd ) {
      StringBuffer buff = new StringBuffer();
      // Transaction id, then '=', then the trimmed terminal id passed through ajustaNum with width
      // 11.
      buff.append( cmd.getTransactionId() ).append( '=' ).append( MyString.ajustaNum( cmd.getTerminalId().trim(), 11 ) );
      String key = buff.toString();
      return key;
   }

}
