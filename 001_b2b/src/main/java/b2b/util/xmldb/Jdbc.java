package b2b.util.xmldb;

import b2b.util.MyString;
import b2b.util.log.Log;
import b2b.util.timer.HiResTimer;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/** 
 * Esta clase implementa la conexion utilizando los DataSource por JDBC
 *
 * Mantiene una conexion la cual la crea en el constructor o se la pasan.
 */
public class Jdbc implements IBase,Querys {

	/**
	* conexion JDBC
	*/
	protected Connection conn=null;
	/**
	* objeto que maneja los querys por defecto
	*/
	protected XMLquery xq=null;
	/**
	* cache de archivos XMLquery creados
	*/
	protected static Hashtable XMLqueries=new Hashtable();
	protected HiResTimer timer=new HiResTimer();
	protected String spName;
	protected double dStart=0.0;
    /**
     * Metadata por catalog con los nombres y tipo de los campos de las querys
     */

	protected static Hashtable Metadata = new Hashtable();

	protected static int batchi = 0;
	protected static int batchc = 0;
	protected static int batch = 0;
	protected static int batchid = 0;
	protected static int historyid = 0;
	protected static int transaclogid = 0;

	protected static  boolean  indb =true;
	protected static  boolean  indt =true;
	protected static  boolean  indbi=true;
	protected static  boolean  indbc=true;

	/**
	* constructor que recibe la conexion
	*
	* @param c	la conexion JDBC
	*/
	private Jdbc(Connection c) throws Exception{
		conn=c;
		Log.traza(" recibida conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",this,"constructor",1,4);
	}

	/**
	* constructor de la clase
	*
	* @param alias	el alias del DataSource en el contexto, con alias y xFile se define 
	*		si se usan los querys por defecto
	* @param xFile	el nombre del archivo de querys
	*/
	public Jdbc(String alias,String xFile) throws Exception{
		Log.traza(" parametro alias="+alias+" xFile="+xFile,this,"constructor",1,4);
		make(alias,xFile);
	}

	/**
	* constructor de la clase
	*
	* @param source	el DataSource del cual se obtiene la conexion
	* @param xFile	el nombre del archivo de querys
	*/
	public Jdbc(DataSource source,String xFile) throws Exception{
		Log.traza(" parametro DataSource="+source+" xFile="+xFile,this,"constructor",1,4);
		try{
			conn=source.getConnection();
			if (conn==null){
				throw new Exception("El DataSource("+source+") NO devolvi\u00f3 una conexi\u00f3n.");
			}
			Log.traza("creada conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",this,"make",1,4);
			xq=makeXMLquery(xFile);
		}catch(Exception e){
			Log.error(e,"Excepcion general",this,"constructor");
			throw e;
		}
	}

	/**
	* metodo que crea una conexion, luego realiza el query por el uuid, 
	* y finalmente retorna el resultat set
	*
	* @param aliasDB    alias de la base de datos
	* @param aliasFile  alias del file de querys
	* @param queryName	el uuid del query en XMLquery
	*/
	public static java.sql.ResultSet executeQuery(String aliasDB,String aliasFile,String queryName) throws Exception {
		Log.traza("parametros aliasDB=["+aliasDB+"] aliasFile=["+aliasFile+"] queryName=["+queryName+"]",Jdbc.class,"executeQuery",1,4);
		Statement stmt=(Statement)getStatement(aliasDB);
		XPair q=makeXMLquery(aliasFile).getQuery(queryName);
		ResultSet rs=(ResultSet)stmt.executeQuery(q.getValue());
		return rs;
	}

	/**
	* metodo que realiza el query por el uuid y retorna el resultat set
	*
	* @param aliasFile el alias del file donde se encuentra el query
	* @param queryName el uuid del query en XMLquery
	*/
	public java.sql.ResultSet executeQuery(String aliasFile,String queryName) throws Exception {
		Log.traza("parametros aliasFile=["+aliasFile+"] queryName=["+queryName+"]",Jdbc.class,"executeQuery",1,4);
		java.sql.ResultSet rs=null;
		Statement stmt=(Statement)getStatement();
		XPair q=makeXMLquery(aliasFile).getQuery(queryName);
		rs=(ResultSet)stmt.executeQuery(q.getValue());
		return rs;
	}

	/**
	* metodo que realiza el query y retorna el Resultat Set
	*
	* @param query el query a ejecutar
	*/
	public java.sql.ResultSet executeQuery(String query) throws Exception {
		Log.traza("parametros query=["+query+"]",this,"executeQuery",1,4);
		java.sql.ResultSet rs=null;
		Statement stmt=(Statement)getStatement();
		rs=(ResultSet)stmt.executeQuery(query);
		return rs;
	}

	/**
	* metodo que ejecuta un update. NO permite hacer queries!!!
	*
	* @param query el query a ejecutar
	*/
	public int executeUpdate(String query) throws Exception {
		int retorno=0;
		Statement stmt=null;
		Log.traza("parametros query=["+query+"]",this,"executeUpdate",1,4);
		try{
			stmt=(Statement)getStatement();
			retorno=stmt.executeUpdate(query);
		}catch(Exception ex){
			Log.error(ex,"Excepcion general",this,"executeUpdate");
			throw ex;
		}finally{
			if (stmt!=null) stmt.close();
		}
		return retorno;
	}

	/**
	* metodo que ejecuta un query/update. Puede permitir hacer queries/updates!!!
	*
	* @param query el query a ejecutar
	*/
	public boolean execute(String query) throws Exception {
		Log.traza("parametros query=["+query+"]",this,"execute",1,4);
		boolean retorno=false;
		Statement stmt=null;
		try{
			stmt=(Statement)getStatement();
			retorno=stmt.execute(query);
		}catch(Exception ex){
			Log.error(ex,"Excepcion general",this,"execute");
			throw ex;
		}finally{
			if (stmt!=null) stmt.close();
		}
		return retorno;
	}

	/**
	* metodo que crea una conexion, luego busca el query por el uuid y finalmente
	* crea el PreparedStatement del query
	*
	* @param aliasDB    alias de la base de datos
	* @param aliasFile  alias del file de querys
	* @param queryName	el uuid del query en XMLquery
	*/
	public static java.sql.PreparedStatement getPrepareStatement(String aliasDB,String aliasFile,String queryName) throws Exception {
		Log.traza("parametros aliasDB=["+aliasDB+"] aliasFile=["+aliasFile+"] queryName=["+queryName+"]",Jdbc.class,"getPrepareStatement",1,4);
		PreparedStatement ps=null;
		XPair q=makeXMLquery(aliasFile).getQuery(queryName);
		Connection con=makeConnection(aliasDB);
		Log.traza("creada conexion "+con+"["+Integer.toHexString(con.hashCode())+"]",Jdbc.class,"getPrepareStatement",1,4);
		ps=new PreparedStatement(con,q.getValue());
		return ps;
	}

	/**
	* metodo que busca el query por el uuid y crea el objeto PreparedStatement
	*
	* @param aliasFile el alias del file a utilizar
	* @param queryName el uuid del query en XMLquery
	*/
	public java.sql.PreparedStatement getPrepareStatement(String aliasFile,String queryName) throws Exception {
		Log.traza("parametros aliasFile=["+aliasFile+"] queryName=["+queryName+"]",Jdbc.class,"getPrepareStatement",1,4);
		java.sql.PreparedStatement ps;
		XPair q=makeXMLquery(aliasFile).getQuery(queryName);
		ps=new PreparedStatement(conn,q.getValue());
		return ps;
	}

	/**
	* metodo que busca el query por el uuid y crea el objeto PreparedStatement
	*
	* @param queryName el uuid del query en XMLquery
	*/
	public java.sql.PreparedStatement getPrepareStatement(String queryName) throws Exception {
		Log.traza("query/sp name: "+queryName,this,"getPrepareStatement",1,1);
		XPair q=xq.getQuery(queryName);
		return new PreparedStatement(conn,q.getValue());
	}

	/**
	* metodo que crea el PreparedStatement utilizando el query
	*
	* @param query el query
	*/
	public java.sql.PreparedStatement getPrepareStatementQ(String query) throws Exception {
		Log.traza("query ["+query+"]",this,"getPrepareStatementQ",1,1);
		return new PreparedStatement(conn,query);
	}

	/**
	* metodo que utiliza el objeto XPair para crear el PreparedStatement
	*
	* @param queryObj el objeto XPair
	*/
	public java.sql.PreparedStatement getPrepareStatement(Object queryObj) throws Exception {
		XPair q=(XPair)queryObj;
		Log.traza("parametro XPair [" + q + "] ["+q.getValue()+"]",this,"getPrepareStatement",1,4);
		return new PreparedStatement(conn,q.getValue());
	}

	/**
	* metodo que crea una conexion y el Statement
	*
	* @param aliasDB    alias de la base de datos
	*/
	public static java.sql.Statement getStatement(String aliasDB) throws Exception {
		Log.traza("parametros aliasDB=["+aliasDB+"]",Jdbc.class,"getStatement",1,4);
		Connection conn =makeConnection(aliasDB);
		Log.traza("creada conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",Jdbc.class,"getStatement",1,4);
		return new Statement(conn.createStatement());
	}

	/**
	* metodo que crea el java.sql.Statement
	*/
	public java.sql.Statement getStatement() throws Exception {
		return new Statement(conn.createStatement());
	}

	/**
	* metodo para obtener la conexion JDBC
	*/
	Connection getConnection(){
			return conn;
	}

	/**
	* metodo que toma un DataSource con el cual es genera la conexion JDBC	
	*
	* @param alias el alias del datasource
	*/
	private static Connection makeConnection(String alias) throws Exception {
		Connection conn=null;
		try{
			Log.traza("buscando="+alias,Jdbc.class,"makeConnection",1,4);
			InitialContext ctx =new InitialContext();
			DataSource source=(DataSource)ctx.lookup(alias);

			if (source==null){
				Log.log("datasource no existe!",Jdbc.class,"makeConnection",1,1);
				throw new Exception("El DataSource("+alias+") no existe");
			}
			Log.traza("obtenido datasource",Jdbc.class,"makeConnection",1,4);
			/**
			* solicita la conexion al DataSource
			*/
			conn=source.getConnection();

			if (conn==null){
				throw new Exception("El DataSource("+alias+") NO devolvi\u00f3 una conexi\u00f3n.");
			}

			Log.traza("obtenida connection a partir de DataSource("+alias+") "+conn+"["+Integer.toHexString(conn.hashCode())+"]",Jdbc.class,"makeConnection",1,4);

		}catch(Exception e){
			Log.error(e,"Excepcion general",Jdbc.class,"makeConnection");
			throw e;
		}
		/**
		* si llego hasta aqui, tiene una conexion valida
		*/
		Log.traza(" retornando conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",Jdbc.class,"makeConnection",1,4);
		return conn;
	}

	/**
	* metodo que realiza la busqueda del archivo de querys
	*
	* @param xFile archivo de querys
	*/
	private static XMLquery makeXMLquery(String xFile) throws Exception {
		XMLquery xq=null;
		try{
			Log.traza("parametro xFile="+xFile,Jdbc.class,"makeXMLquery",1,4);
			/**
			* crea el objeto que se va manejar las operaciones por defecto
			*/
			if (xFile!=null){
				/* verificar si existe en el cache de XMLqueries */
				xq=(XMLquery)XMLqueries.get(xFile);
				if (xq!=null){
					Log.traza("obtenido del cache XMLquery con nombre "+xFile,Jdbc.class,"makeXMLquery",1,4);
				}else{
					String source =null;
					try{
						InitialContext ctx =new InitialContext();
						source =(String)ctx.lookup(xFile);
					}catch(Exception e){
						Log.error(e,"buscando en el contexto a "+xFile,Jdbc.class,"makeXMLquery");
					}
					if (source !=null){
						Log.traza("creando XMLquery con ["+source +"]",Jdbc.class,"makeXMLquery",1,4);
						xq=new XMLquery(source );
					}else{
						Log.traza("creando XMLquery con ["+xFile+"]",Jdbc.class,"makeXMLquery",1,4);
						xq=new XMLquery(xFile);
					}
					if (xq==null){
						throw new Exception("No se pudo obtener el objeto XMLquery.");
					}else
						XMLqueries.put(xFile,xq);
				}
			}
		}catch(Exception e){
			Log.error(e,"archivo de query",Jdbc.class,"makeXMLquery");
			throw e;
		}
		return xq;
	}

	/**
	* metodo que completa la conexion y toma el file de querys
	*
	* @param alias el alias del datasource
	* @param xFile archivo de querys
	*/
	private void make(String alias,String xFile) throws Exception {
		Log.traza("parametro alias="+alias+" xFile="+xFile,this,"make",1,4);
		conn=makeConnection(alias);
		Log.traza("creada conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",this,"make",1,4);
		xq=makeXMLquery(xFile);
	}


	/**
	* metodo que devuelve el objeto XMLquery para los accesos a los querys por 
	* defecto
	*/
	public XMLquery getXMLquery() throws Exception {
		if (xq==null) throw new Exception("El objeto XMLquery es nulo.");
		return xq;
	}

    /**
     * ejecuta el stored procedure indicado, iniciando una transaccion si no la hay
     *
     * @param  spId        identificador del stored procedure
     */
    public ArrayList getSp(String spId) throws Exception {
		spName=spId;
		Log.traza("query/sp name: "+spId,this,"getSp",1,1);
		if (!inTransaction()) beginTrans();
		if (Log.activado(1,8)) dStart=timer.start();
		return xq.getSp(spId);
	}


	/**
	* metodo para saber si esta dentro de una transaccion la conexcion
	*/
	public boolean inTransaction(){
		try{
			return !conn.getAutoCommit();
		}catch(Exception ex){
			Log.error(ex,"verificando estado del commit "+ex.getMessage(),this,"inTransaction");
			return false;
		}
	}

	/**
	* metodo para iniciar una transaccion
	*/
	public void beginTrans() throws Exception {
		if (!inTransaction()){
			conn.setAutoCommit(false);
			Log.traza(" setAutoCommit=false conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",this,"beginTrans",1,4);
		}else{
			Log.traza(" ya habia una transaccion en conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",this,"beginTrans",1,4);
		}
	}

	/**
	* metodo para hacer commit de la conexion
	*/
	public void commit() throws Exception {
		conn.commit();
		conn.setAutoCommit(true);
		Log.traza(" setAutoCommit=true conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",this,"commit",1,4);
	}

	/**
	* metodo para hacer un rollback de la conexion
	*/
	public void rollback() throws Exception {
		conn.rollback();
		conn.setAutoCommit(true);
		Log.traza(" setAutoCommit=true conexion "+conn+"["+Integer.toHexString(conn.hashCode())+"]",this,"rollback",1,4);
	}

	/** 
	* cierra la conexion, haciendo commit antes de cerrarla
	*/
	public synchronized void close() throws Exception {
		Log.traza(" en close",this,"close",1,4);
		if (conn!=null){
			try{
				commit();
			}catch(Exception ex){
				Log.error(ex,"haciendo commit",this,"close");
			}
			try{
				conn.close();
			}catch (Exception e){}
			Log.traza(" colocando conn en null",this,"close",1,4);
			conn=null;
			if (Log.activado(1,8) && dStart>0) Log.traza("<BODY>|"+xq+"|"+timer.end(dStart),this,spName,1,8);
		}else{
			Log.traza(" conn es null",this,"close",1,4);
		}
	}


	/**
	 * Obtener el siguiente ID de secuencia para la tabla indicada.
	 *
	 * @param tableName campo identificador de la secuencia
	 * @return El siguiente ID disponible
	 */
	public Integer getSequence(String tableName) throws Exception {
		final String METODO = "getSequence";

		System.out.println("       | Version ------------>    B2B 4.8");

		// definir variables a utilizar
		java.sql.PreparedStatement pStmt = null;
		java.sql.ResultSet rset = null;

		if (conn.getCatalog().equalsIgnoreCase("Issuer")) {
			if (indbi)
				updateSequence(tableName);	// Primera Vez
		} else if (conn.getCatalog().equalsIgnoreCase("Cards")) {
			if (indbc)
				updateSequence(tableName);	// Primera Vez
		} else if (tableName.equalsIgnoreCase("TransacLog") ? indt : indb)
			updateSequence(tableName); // Primera Vez


		boolean singleTransaction=conn.getAutoCommit();

		try {
			if (singleTransaction) beginTrans();

			// Modificar el numero en la tabla sequence_numbers
			pStmt = getPrepareStatementQ("Update sequence_numbers "+
				"with (rowlock) "+
				"set next_id = next_id + 1 "+
				"where table_name = ?");
			pStmt.setString(1, tableName);
			pStmt.executeUpdate();
			pStmt.close();

			// Obtener el nuevo ID
			pStmt = getPrepareStatementQ("Select next_id "+
				"from sequence_numbers with (rowlock) "+
				"where table_name = ?");
			pStmt.setString(1, tableName);
			rset = pStmt.executeQuery();

			// Revisar si existe el ID a recuperar
			if (!rset.next()) throw new SQLException("No hay registro definido para la secuencia: "+tableName+" en la tabla SEQUENCE_NUMBERS");

			if (singleTransaction) commit();

			return new Integer(rset.getInt(1));

		} catch (SQLException e) {
			Log.error(e,"SQLException: " + e.getMessage(),this,METODO);

			try {
				if (singleTransaction) rollback();
			} catch (Exception ex) {
				Log.error(ex,"SQLException: " + ex.getMessage(),this,METODO);
			}
			return null;
		} catch (Exception e){
			Log.error(e,"SQLException: "+e.getMessage(),this,METODO);
			try {
				if (singleTransaction) rollback();
			}catch(Exception ex){
				Log.error(ex,"Exception durante Rollback: "+ex.getMessage(),this,METODO);
			}
			return null;
		} finally {
			if (rset  != null) rset.close();
			if (pStmt != null) pStmt.close();
			if (singleTransaction && inTransaction()) commit();
		}
	}



	/**
	 * Obtener el siguiente ID de secuencia en Memoria para la tabla
	 * indicada.
	 *
	 * @param tableName campo identificador de la secuencia
	 * @return El siguiente ID disponible
	 */
	public Integer getMemorySequence(String tableName, String x) throws Exception {
		synchronized (Jdbc.class) {
		final String METODO = "getMemorySequence";

		Integer valid = null;
		int param = 0;

		// Actualizar la tabla sequence_numbers la primera vez

		if (conn.getCatalog().equalsIgnoreCase("Issuer")) {
			if (indbi)
				updateSequence(tableName);	// Primera Vez
		} else if (conn.getCatalog().equalsIgnoreCase("Cards")) {
			if (indbc)
				updateSequence(tableName);	// Primera Vez
		} else if (tableName.equalsIgnoreCase("TransacLog") ? indt : indb)
			updateSequence(tableName); // Primera Vez


		System.out.println("       | Version ------------>    B2B 4.5");

		// definir variables a utilizar
		java.sql.PreparedStatement pStmt = null;
		java.sql.ResultSet rset = null;

		Log.log("X**X**X**  INICIANDO METODO getMemorySequence() TableName -- "+tableName,"JDBC", "getMemorySequence()");

		try {

			try {
				 valid = new Integer(batchi);
				 valid = new Integer(batchc);
				 valid = new Integer(batch);
				 valid = new Integer(transaclogid);
			}catch(Exception ex){
				 batchi=0;
				 batchc=0;
				 batch=0;
				 batchid=0;
				 historyid=0;
				 transaclogid=0;
				 throw new Exception("No hay registro definido para la secuencia: "+tableName+" ");
			}
			// Buscar ultima secuencia en Issuer y Cards
			if (conn.getCatalog().equalsIgnoreCase("Issuer")) {
				if (tableName.equalsIgnoreCase("Batch")){
						if (batchi ==0){
								// Obtener el nuevo ID de BD Issuer
								pStmt = getPrepareStatementQ("Select top 1 batchid from Issuer..batch with (rowlock) order by batchid desc");
								rset = pStmt.executeQuery();
								// Revisar si existe el ID a recuperar
								if (rset.next()){
									batchi= rset.getInt(1);
									rset.close();
									pStmt.close();
								}
						}
						batchi++;
						param = batchi;
				}
			} else if (conn.getCatalog().equalsIgnoreCase("Cards")) {
				if (tableName.equalsIgnoreCase("Batch")){
						if (batchc ==0){
								// Obtener el nuevo ID de BD Cards
								pStmt = getPrepareStatementQ("Select top 1 batchid from Cards..batch with (rowlock) order by batchid desc");
								rset = pStmt.executeQuery();
								// Revisar si existe el ID a recuperar
								if (rset.next()){
									batchc= rset.getInt(1);
									rset.close();
									pStmt.close();
								}
						}
						batchc++;
						param = batchc;
				}
			}else { //Revisar valor de la secuencia en Merchant1 e historyid
        if (tableName.equalsIgnoreCase("Batch")){
                        if (batchid ==0){
                                // Obtener el nuevo ID de BD Merchant1
                                pStmt = getPrepareStatementQ("Select top 1 batchid from Merchant1..batch with (rowlock) order by batchid desc");
                                rset = pStmt.executeQuery();

                                // Revisar si existe el ID a recuperar
                                if (rset.next()){
                                        batchid= rset.getInt(1);
                                }
                                rset.close();
                                pStmt.close();
                        }


						if (historyid ==0){
                                // Obtener el nuevo ID de BD HISTORY
                                pStmt = getPrepareStatementQ("Select top 1 historyid from ms_history..history with (rowlock) order by historyid desc");
                                rset =  pStmt.executeQuery();
                                // Revisar si existe el ID a recuperar
                                if (rset.next()){
                                        historyid= rset.getInt(1);
                                        rset.close();
                                        pStmt.close();
                                }
                        }


        }else if (tableName.equalsIgnoreCase("TransacLog")){
            if (transaclogid ==0){
                                // Obtener el nuevo ID de BD history
                                pStmt = getPrepareStatementQ("Select top 1 transaclogid from ms_history..transaclog with (rowlock) order by transaclogid desc");
                                rset = pStmt.executeQuery();
                                // Revisar si existe el ID a recuperar
                                if (rset.next()) {
                                        transaclogid= rset.getInt(1);
                                        rset.close();
                                        pStmt.close();
                                }
                      }
        }



				if (tableName.equalsIgnoreCase("Batch")) {
						/**Revisar cual de los dos tiene el ultimo numero de lote*/
						 Integer vbatch = new Integer(batchid);
						 Integer vhistory = new Integer(historyid);

						 if (batch ==0)
						 {

						 if (vbatch.compareTo(vhistory)>0)
								batch = batchid;
						 else
								batch = historyid;
						 }
						 batch++;
						 param = batch;
				}else if (tableName.equalsIgnoreCase("TransacLog")){
						 transaclogid++;
						 param = transaclogid;
				}

				else Log.log("La sequencia para la tabla TableName -- "+tableName+" no se encuentra definida en el metodo.","JDBC", "getMemorySequence()");

			}

			return new Integer(param);

		} catch (SQLException e) {
			Log.error(e,"SQLException: "+e.getMessage(),this,METODO);
			return null;
		} catch (Exception e){
			Log.error(e,"Exception: "+e.getMessage(),this,METODO);
			return null;
		} finally {
			if (rset  != null) rset.close();
			if (pStmt != null) pStmt.close();
		}
		}
	}


	/**
	 * Actualizar el siguiente ID de secuencia para la tabla indicada. Este
	 * metodo lo usa el metodo getSequence. Compara el valor del sequence batch
	 * vs. el historyid y lo actualiza con el mayor
	 *
	 * @param tableName campo identificador de la secuencia
	 */


	public void updateSequence(String tableName) throws Exception {
		final String METODO = "updateSequence";


		int bid = 0;
		int bii = 0;
		int bic = 0;
		int hid = 0;
		int tid = 0;

		boolean singleTransaction=conn.getAutoCommit();

		// definir variables a utilizar
		java.sql.PreparedStatement pStmt = null;
		java.sql.ResultSet rset = null;

		Log.log("X**X**X**  INICIANDO METODO updateSequence() TableName -- "+tableName,"JDBC", "updateSequence()");

		try {
			if (singleTransaction) beginTrans();

			if (conn.getCatalog().equalsIgnoreCase("Issuer")) {
				if (tableName.equalsIgnoreCase("Batch")) {
						if (bii ==0){
								// Obtener el nuevo ID de BD Issuer
								pStmt = getPrepareStatementQ("Select top 1 batchid from Issuer..batch with (rowlock) order by batchid desc");
								rset = pStmt.executeQuery();
								// Revisar si existe el ID a recuperar
								if (rset.next()){
									bii= rset.getInt(1);
								}
								rset.close();
								pStmt.close();
						}
						Integer vbatch = new Integer(bii);

						// Modificar el numero en la tabla sequence_numbers
						pStmt = getPrepareStatementQ("Update sequence_numbers "+
							"with (rowlock) "+
							"set next_id = ? "+
							"where table_name = ?");
						pStmt.setInt(1, bii);
						pStmt.setString(2, tableName);
						pStmt.executeUpdate();
						pStmt.close();
						indbi=false;
				}

			} else if (conn.getCatalog().equalsIgnoreCase("Cards")) {
				if (tableName.equalsIgnoreCase("Batch")) {
						if (bic ==0){
								// Obtener el nuevo ID de BD Cards
								pStmt = getPrepareStatementQ("Select top 1 batchid from Cards..batch with (rowlock) order by batchid desc");
								rset = pStmt.executeQuery();
								// Revisar si existe el ID a recuperar
								if (rset.next()){
									bic= rset.getInt(1);
								}
								rset.close();
								pStmt.close();
						}
						Integer vbatch = new Integer(bic);

						// Modificar el numero en la tabla sequence_numbers
						pStmt = getPrepareStatementQ("Update sequence_numbers "+
							"with (rowlock) "+
							"set next_id = ? "+
							"where table_name = ?");
						pStmt.setInt(1, bic);
						pStmt.setString(2, tableName);
						pStmt.executeUpdate();
						pStmt.close();
						indbc=false;
				}
			}else {
					if (tableName.equalsIgnoreCase("Batch")) {
						if (bid ==0){
							// Obtener el nuevo ID de BD Merchant1
							pStmt = getPrepareStatementQ("Select top 1 batchid from Merchant1..batch with (rowlock) order by batchid desc");
							rset = pStmt.executeQuery();
							// Revisar si existe el ID a recuperar
							if (rset.next()){
								bid= rset.getInt(1);
							}
							rset.close();
							pStmt.close();
						}
						if (hid ==0){
							// Obtener el nuevo ID de BD history
							pStmt = getPrepareStatementQ("Select top 1 historyid from ms_history..history with (rowlock) order by historyid desc");
							rset = pStmt.executeQuery();
							// Revisar si existe el ID a recuperar
							if (rset.next()){
								hid= rset.getInt(1);
							}
							rset.close();
							pStmt.close();
						}
						/**Revisar cual de los dos tiene el ultimo numero de lote*/
						Integer vbatch = new Integer(bid);
						Integer vhistory = new Integer(hid);

						if (vbatch.compareTo(vhistory)>0)
							bid = bid;
						else
							bid = hid;

						// Modificar el numero en la tabla sequence_numbers
						pStmt = getPrepareStatementQ("Update sequence_numbers "+
							"with (rowlock) "+
							"set next_id = ? "+
							"where table_name = ?");
						pStmt.setInt(1, bid);
						pStmt.setString(2, tableName);
						pStmt.executeUpdate();
						pStmt.close();
						indb=false;
					}
					else if (tableName.equalsIgnoreCase("TransacLog")) {
							Log.log("Version B2B : Clase Jdbc.java. B2B V.4.5 ","JDBC", "updateSequence");

							if (tid ==0){
								// Obtener el nuevo ID de BD history
								pStmt = getPrepareStatementQ("Select top 1 transaclogid from ms_history..transaclog with (rowlock) order by transaclogid desc");
								rset = pStmt.executeQuery();
								// Revisar si existe el ID a recuperar
								if (rset.next()){
									tid= rset.getInt(1);
								}
								rset.close();
								pStmt.close();
							}
							// Modificar el numero en la tabla sequence_numbers
							pStmt = getPrepareStatementQ("Update sequence_numbers "+
								"with (rowlock) "+
								"set next_id = ? "+
								"where table_name = ?");
							pStmt.setInt(1, tid);
							pStmt.setString(2, tableName);
							pStmt.executeUpdate();
							pStmt.close();
							indt=false;
					} else Log.log("La sequencia para la tabla TableName -- "+tableName+" no se encuentra definida en el metodo.","JDBC", "updateSequence()");

			}

			if (singleTransaction) commit();

		} catch (SQLException e) {
			Log.error(e,"SQLException: "+e.getMessage(),this,METODO);

			if (singleTransaction) rollback();

		} catch (Exception e){
			Log.error(e,"Exception: "+e.getMessage(),this,METODO);
			if (singleTransaction) rollback();

		} finally {
			if (rset  != null) rset.close();
			if (pStmt != null) pStmt.close();
		}
	}

	/**
	* actualizar registro utiilizando los nombre/valor de los campos que estan en el Map
	*
	* @param map		el Map a partir del cual se crea
	*			el update
	* @param DataBase		catalogo del query
	* @param table		tabla para realizar la actualizacion
	* @param clave		condicion del update
	*/
	public int updateRegistro(String DataBase,String table,Map map,String clave) throws Exception{
		return saveRegistro(DataBase,table,map,clave);
	}

	/**
	* insertar registro utiilizando los nombre/valor de los campos que estan en el Map
	*
	* @param map		el Map a partir del cual se crea
	*			el insert
	* @param DataBase		catalogo del query
	* @param table		tabla para realizar la insercion
	*/
	public int insertRegistro(String DataBase, String table,Map map) throws Exception{
		return saveRegistro(DataBase,table,map,null);
	}

	/**
	* cargar registro utiilizando los nombre/valor de los campos que estan en el Map
	*
	* @param rs		el resultat set a cargar en el Map
	* @param current	indica si el resultset esta apuntando al registro, por defecto false = debe ejecutar next()
	*/
	public static int loadRegistro(java.sql.ResultSet rs,Map map,boolean current) throws SQLException {
		/**
		* cantidad de columnas del resultset
		*/
		int nr = 0;
		String campo = null,nombre = null;

		if (!current){
			try{
				rs.beforeFirst();  // tratar de volver al orignal
			}catch(Exception ex){
			}
			if (!rs.next()) {
				Log.traza("no hay registro",Jdbc.class,"loadRegistro",1,4);
				return 0;
			}
		}

		ResultSetMetaData rd = rs.getMetaData();
		nr = rd.getColumnCount();
		for (int i=1;i<=nr;i++) {
			campo = rs.getString(i);
			if (campo!=null){
				nombre = rd.getColumnName(i);
				Log.traza("nombre="+nombre+" campo="+campo,Jdbc.class,"loadRegistro",1,4);
				map.put(nombre.toLowerCase(),campo);
			}
		}
		return nr;
	}

	/**
	* cargar registro utiilizando los nombre/valor de los campos que estan en el Map
	*
	* @param rs		el resultat set a cargar en el Map
	*/
	public static int loadRegistro(java.sql.ResultSet rs,Map map) throws SQLException {
		return loadRegistro(rs,map,false);
	}

	/**
	* salvar registro utiilizando los nombre/valor de los campos que estan en el Map
	*
	* @param map		el Map a partir del cual se crea
	*			el insert
	* @param DataBase		catalogo del query
	* @param table		tabla para realizar la insercion
	* @param clave		SOLO! para updates a partir de CU,ME,ID o DT (que contengan TABLA_id). Si se define,
	*			se debe definir la clave como: TABLA_id='valor'
	*/
	protected int saveRegistro(String DataBase,String table,Map map,String clave) throws Exception{
		StringBuffer bufferFields=new StringBuffer(512);
		StringBuffer bufferValues=new StringBuffer(512);
		StringBuffer buffer=null;
		int retorno = 0;
		String reverse = "n";
		java.sql.PreparedStatement st=null;
		ArrayList params=new ArrayList();
		boolean insertar=true;
		try{
		if (clave!=null)
			insertar=false;

		if (insertar) {
			bufferFields.append("insert into ").append(table).append(" with (rowlock) (");
			bufferValues.append(" values (");
		}else{
			bufferFields.append("update ").append(table).append(" with (rowlock) set ");
		}

		Log.traza("Obteniendo campos de database="+DataBase+" tabla="+table,this,"saveRegistro",1,4);
		Object[] tmp = getTableFields(DataBase,table);
		String[] fields=(String[])tmp[0];
		int[] types=(int[])tmp[1];
		Log.traza("Campos obtenidos "+fields.length,this,"saveRegistro",1,4);
		/**
		* campo del map
		*/
		Object value;
		
		if (insertar)
			buffer=bufferValues;
		else
			buffer=bufferFields;
			
		/**
		 * Si trx_reverse viene con un valor distinto de "n", el update de Batch
		 * no se restringe a los registros con reversar = 0.
		 */
		 if (map.get("trx_reverse")!=null)
			reverse = map.get("trx_reverse").toString();
		for (int i=0;i<fields.length;i++){

			value=map.get(fields[i]);
			if (value==null){
				Log.traza("Campo nombre="+fields[i]+" no existe en ISOCMD",this,"saveRegistro",1,4);
				continue;
			}

			bufferFields.append(fields[i]);
			if (insertar)
				bufferFields.append(',');
			else
				bufferFields.append('=');

			Log.traza("Campo nombre="+fields[i],this,"saveRegistro",1,4);
			switch (types[i]){
				case Types.DATE:{
					buffer.append("{d '").append(replace((String)value,"'","''")).append("'}");
					Log.traza("Campo date="+value.toString(),this,"saveRegistro",1,4);
					break;
				}
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:{
					  /* se escapan las comillas simples del valor */
					buffer.append("'").append(replace((String)value,"'","''")).append("'");
					Log.traza("Campo char="+(String)value,this,"saveRegistro",1,4);
					break;
				}
				case Types.TIME:{
					buffer.append("{t '").append(replace((String)value,"'","''")).append("'}");
					Log.traza("Campo time="+(String)value,this,"saveRegistro",1,4);
					break;
				}
				case Types.TIMESTAMP:{
				   buffer.append("{ts '").append(replace((String)value,"'","''")).append("'}");
					Log.traza("Campo timestamp="+(String)value,this,"saveRegistro",1,4);
					break;
				   
				}
				default:{
					buffer.append("?");
					params.add(value);
					Log.traza("Campo numerico="+value.toString(),this,"saveRegistro",1,4);
				}
			}
			buffer.append(",");
		}// FOR

		if (insertar){
			bufferFields.setCharAt(bufferFields.length()-1,')');
			bufferValues.setCharAt(bufferValues.length()-1,')');
			bufferFields.append(bufferValues.toString());
		}else{
			bufferFields.setCharAt(bufferFields.length()-1,' ');
			bufferFields.append("where ").append(clave);
				 
				if(table.equalsIgnoreCase("Batch") && reverse.equalsIgnoreCase("n")){
				bufferFields.append(" and reversar = 0");
			}
		}
		Log.traza("Query es "+bufferFields.toString(),this,"saveRegistro",1,4);
		st=getPrepareStatementQ(bufferFields.toString());
		for (int p=0;p<params.size();p++){
			st.setObject(p+1,params.get(p));
		}
		retorno = st.executeUpdate();
		st.close();
		Log.traza("Query retorno "+retorno,this,"saveRegistro",1,4);
		} catch (Exception ex) {
				Log.log("**** Exception capturada. Query Ejecutado --"+bufferFields.toString(),"JDBC", "saveRegistro()");
				throw ex; // Lanzar la exception para que retorne error
			}finally{
			try {
				if (st!=null) st.close();
			}catch(Exception e){
				Log.error(e,"Exception cerrando Statement: "+e.getMessage(),this,"saveRegistro");
				throw e;
			}
		}
		return retorno;
	}

	/**
	* obtener los campos de la tabla indicada
	*
	*@param table	la tabla desde la cual devuelve los campos (column name,type)
	*/
	protected Object[] getTableFields(String catalogo,String table) throws Exception{
		String[] names=new String[150];
		int[] types=new int[150];
		int i=0;
		String[] namesTmp=(String[])null;
		int[] typesTmp=(int[])null;
		Statement st=null;
		java.sql.ResultSet rs=null;
		String key=conn.getCatalog()+"."+table;
		try{
		try{
		if (!Metadata.containsKey(key)) {
					st = (Statement)getStatement();
					rs = st.executeQuery("select * from "+table+" with (nolock) where "+table+"id = -1");
					ResultSetMetaData rd = rs.getMetaData();
					int nr = rd.getColumnCount();
					for (;i+1<=nr;i++) {
						names[i] = rd.getColumnName(i+1).toLowerCase();
						types[i] = rd.getColumnType(i+1);
						Log.traza("tabla "+table+" campo "+names[i]+" tipo "+types[i],this,"getTableFields",1,4);
					}
					rs.close();
					st.close();

					namesTmp=new String[i];
					System.arraycopy(names,0,namesTmp,0,i);
					typesTmp=new int[i];
					System.arraycopy(types,0,typesTmp,0,i);
					Metadata.put(key,new Object[]{namesTmp,typesTmp});
		} 
		}catch (Throwable t) {
			t.printStackTrace();
			throw new Exception("Error obteniendo la meta data para armar los querys 1 ");
		}
		}catch (Throwable e) {}
		try {
			if (rs!=null) rs.close();
		}catch(Exception e){
			Log.error(e,"Exception cerrando ResultSet: "+e.getMessage(),this,"getTableFields");
			throw e;
		}
		try {
			if (st!=null) st.close();
		}catch(Exception e){
			Log.error(e,"Exception cerrando Statement: "+e.getMessage(),this,"getTableFields");
		}
		return (Object[])Metadata.get(key);
	}

	/**
	* obtener los campos de la tabla indicada
	*
	*@param table	la tabla desde la cual devuelve los campos (column name,type)
	*/
	protected static Object[] getTableFields(String catalogo,String table,Connection conn) throws SQLException{
		String[] names=new String[150];
		int[] types=new int[150];
		int i=0;
		String[] namesTmp=(String[])null;
		int[] typesTmp=(int[])null;

			Statement st = new Statement(conn.createStatement());
			ResultSet rs = (ResultSet)st.executeQuery("select * from "+table+" where "+table+"id = -1");
			ResultSetMetaData rd = rs.getMetaData();
			int nr = rd.getColumnCount();
			for (;i+1<=nr;i++) {
				names[i] = rd.getColumnName(i+1).toLowerCase();
				types[i] = rd.getColumnType(i+1);
				Log.traza("tabla "+table+" campo "+names[i]+" tipo "+types[i],Jdbc.class,"getTableFields",1,4);
			}
			rs.close();
			st.close();

			namesTmp=new String[i];
			System.arraycopy(names,0,namesTmp,0,i);
			typesTmp=new int[i];
			System.arraycopy(types,0,typesTmp,0,i);

		return new Object[]{namesTmp,typesTmp};
	}



    public static String replace(String string, String from, String to)
    {
       return MyString.stringReplace(string, from, to);
     }


	public void finalize(){
				Log.traza(" en finalize",this,"finalize",1,4);
				try{
					close();
				}catch(Exception ex){
				}
		}

	/** 
	* metodo para generar el nombre del objeto
	*/
	public String toString() {
		if (conn!=null)
			return "Jdbc ["+Integer.toHexString(hashCode())+"] conn ["+conn.toString()+"]";
		else
			return "Jdbc ["+Integer.toHexString(hashCode());
	}


	/**
 	* metodo main para probar
 	*/
	public static void main(String[] arg){
		try{
			Log.setNivelLog(1, 260);
			Log.setTipoLog(1);
			String fileConfig = "ServerConfig.xml";
			if (System.getProperty("merchant-config")!=null)
				fileConfig=System.getProperty("merchant-config");
			else
				System.setProperty("merchant-config",fileConfig);

			System.setProperty("java.naming.factory.initial","b2b.util.jndi.ICFactory");
			System.out.println("en  main de 2"); System.out.flush();

			InitialContext ctx =new InitialContext(new b2b.util.jndi.XMLParser().getEnviroment());

			File file =(File)ctx.lookup("file/demo");
			Log.traza("********* "+file.getAbsolutePath()+" #### "+file.length(),Jdbc.class,"constructor",1,4);
		}catch(Exception ex){
			System.out.println("error="+ex.getMessage()); 
		}
	}
}
