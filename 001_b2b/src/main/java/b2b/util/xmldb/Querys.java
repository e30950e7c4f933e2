/*
 * Holds SQL strings for a sequence table keyed by table_name, and for reading the highest batch,
 * history and transaclog ids in several databases. They use `top 1`, `with (rowlock)` and
 * database..table names, so they run only on a dialect that accepts that syntax.
 */
package b2b.util.xmldb;

/**
 * Title:        b2b
 * Description:  Statements genericos para cualquier BD
 */
public interface Querys
{
    /**
     * Takes one parameter, table_name; GET_SECUENCIA takes the same single parameter.
     */
    public final static String INC_SECUENCIA = "Update sequence_numbers with (rowlock) set next_id = next_id + 1 where table_name = ?";
    public final static String GET_SECUENCIA = "Select next_id from sequence_numbers with (rowlock) where table_name = ?";
    public final static String GET_BATCH_I   = "Select top 1 batchid from Issuer..batch with (rowlock) order by batchid desc";
    public final static String GET_BATCH_C   = "Select top 1 batchid from Cards..batch with (rowlock) order by batchid desc";
    public final static String GET_BATCH   = "Select top 1 batchid from Merchant1..batch with (rowlock) order by batchid desc";
    public final static String GET_HISTORY   = "Select top 1 historyid from ms_history..history with (rowlock) order by historyid desc";
    public final static String GET_TRANSACLOG = "Select top 1 transaclogid from ms_history..transaclog with (rowlock) order by transaclogid desc";
    /**
     * Takes two parameters in this order: the new next_id, then table_name.
     */
    public final static String UPD_SECUENCIA = "Update sequence_numbers with (rowlock) set next_id = ? where table_name = ?";
}
