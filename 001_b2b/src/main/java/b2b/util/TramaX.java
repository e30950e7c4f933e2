package b2b.util;

/**
 * Clase encargada de retornar campos a partir de su nombre. Pasos previos para generar objeto util. <br/>
 * <ol><li>Determinar trama                    (ej: "aaa ddd 8888")</li>
 * <li>Determinar el separador que utilizara  (ej: " ")</li>
 * <li>Crear instancia de TramaX              (ej: TramaX t = new TramaX("aaa ddd 8888"))</li></ol>
 * <ul><li><code>getTramaX()    : </code>Devuelve la trama generada en el objeto (se quitan separadores repetidos)</li>
 * <li><code>getSeparador()  : </code>Devuelve el separador utilizado en la Trama (tipicamente &quot; &quot;) </li>
 * <li><code>getString()     : </code>Devuelve el dato en el campo especificado en la trama</li>
 * <li><code>getInt()        : </code>Devuelve el int en el campo especificado en la trama</li>
 * <li><code>addField(n, c) : </code>Agrega el nombre del campo (n) con los valores (c)</li>
 * <li><code>replace(d, s)  : </code>Reemplaza el string (s) por el valor del campo (d)</li></ul>
 */
public class TramaX {

    private Trama t;

    /** Genera un objeto TramaX con el separador &quot; &quot; por defecto
     */
    public TramaX(String s)
    {
       this(s," ");
    }

    /** Genera un objeto TramaX del separador pasado por parametro
     */
    public TramaX(String s,String separador){
        t = new Trama(s,separador);
    }

    public String getSeparador(){
        return t.getSeparador();
    }

    public String getTramaX(){
        return t.getTrama();
    }

    private int getField(String FieldName){
       int len = t.getLen();

       for(int i = 1;i <= len ; i += 2){
           if (t.getString(i).equals(FieldName))
               return i;
       }
       return -1;
    }

    public void addTramaX(TramaX another){
        Trama trm = new Trama(another.getTramaX(),another.getSeparador());

        int numCampos = trm.getLen();

        for(int i = 1 ; i <= numCampos; i += 2){
            addField(trm.getString(i),trm.getString(i + 1));
        }
    }

    public void addField(String FieldName,String FieldValue){
        //no se repiten nombres de campos
        if(getString(FieldName) == null){
            t = new Trama(t.getTrama() + t.getSeparador() + FieldName + t.getSeparador() + FieldValue,
                          t.getSeparador());
        }
        else{
            replace(FieldName,FieldValue);
        }
    }

    public void addField(String FieldName,int FieldValue){
        addField(FieldName,String.valueOf(FieldValue));
    }

    public void addField(String FieldName,long FieldValue){
        addField(FieldName,String.valueOf(FieldValue));
    }

    public String getString(String FieldName){
        return t.getString(getField(FieldName) + 1);
    }

    public Integer getInt(String FieldName){
        return t.getInt(getField(FieldName) + 1);
    }

    public Long getLong(String FieldName){
        return t.getLong(getField(FieldName) + 1);
    }

    public void replace(String FieldName,String s){
        String tmp = getTramaX();

        int field = getField(FieldName);
        int pos1 = field == -1 ? -1 : 0;
        for(int i = 1; i < field; i ++)
            pos1 = tmp.indexOf(t.getSeparador(),pos1) + t.getSeparador().length();
        int pos2 = tmp.indexOf(t.getSeparador(),pos1);
        int pos3 = tmp.indexOf(t.getSeparador(),pos2+1);

        if(pos3 == -1)
             tmp = tmp.substring(0,pos1)+FieldName+getSeparador()+s;
        else
             tmp = tmp.substring(0,pos1)+FieldName+getSeparador()+s+tmp.substring(pos3);

        t = new Trama(tmp,getSeparador());
    }

}
