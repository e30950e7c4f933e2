package b2b.util.xmldb;

/**
 * Title:        b2b
 * Description:  Statements genericos para cualquier BD
 */
public interface Querys_old
{
    /**
     * Same text as the first two constants of Querys.
     */
    public final static String INC_SECUENCIA = "Update sequence_numbers with (rowlock) set next_id = next_id + 1 where table_name = ?";
    public final static String GET_SECUENCIA = "Select next_id from sequence_numbers with (rowlock) where table_name = ?";
}
