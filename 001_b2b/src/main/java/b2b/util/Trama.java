package b2b.util;

/**
 * Clase encargada de retornar campos. Pasos previos para generar objeto util. <br/>
 * <ol><li>Determinar trama                    (ej: "aaa ddd 8888")</li>
 * <li>Determinar el separador que utilizara  (ej: " ")</li>
 * <li>Crear instancia de Trama               (ej: Trama t = new Trama("aaa ddd 8888"))</li></ol>
 * <ul><li><code>getTrama()     : </code>Devuelve la trama generada en el objeto (se quitan separadores repetidos)</li>
 * <li><code>getSeparador()  : </code>Devuelve el separador utilizado en la Trama (tipicamente &quot; &quot;) </li>
 * <li><code>getString()     : </code>Devuelve el dato en el campo especificado en la trama</li>
 * <li><code>getLeft()       : </code>Devuelve el string que se encuentra a la izquierda del campo especificado en la trama</li>
 * <li><code>getRight()      : </code>Devuelve el string desde el campo especificado hasta el final de la trama</li>
 * <li><code>getInt()        : </code>Devuelve el int en el campo especificado en la trama</li>
 * <li><code>getLen()        : </code>Devuelve la cantidad de separadores que posee la trama</li>
 * <li><code>replace(n, str) : </code>Reemplaza en el lugar del campo 'n', el string pasado por parametro 'str'</li></ul>
 */
public class Trama {

    private String separador;
    private String trama;

    /** Genera un objeto Trama con el separador &quot; &quot; por defecto
     */
    public Trama(String trama)
    {
       this(trama," ");
    }

    /** Genera un objeto Trama del separador pasado por parametro
     */
    public Trama(String trama, String separador){
        this.separador = separador;
        this.trama = RedundantLess(trama);
    }

    public String getSeparador(){
        return separador;
    }

    /** Quita los separadores dobles y los del principio y del final. Por ejemplo
        si queremos que la trama sea "a a  a" con separador " " -> "a a a" */
   private String RedundantLess(String s){
        String sClean = "";
        String caracter;
        boolean InSeparador = false;
        int len = s.length();
        for (int i=0; i < len; i++){
            caracter = s.substring(i, i + 1);
            if (caracter.equals(separador)){
                if(!InSeparador){
                    InSeparador = true;
                    sClean = sClean + caracter;
                }
            }
            else{
                InSeparador = false;
                sClean = sClean + caracter;
            }

        } // for
        if(sClean.indexOf(separador) == 0)
            sClean = sClean.substring(1); // Borro el primer separador
        if ((sClean.length() > 0) && sClean.substring(sClean.length()-1).equals(separador))
            sClean = sClean.substring(0,sClean.length()-1); //Borro el ultimo separador

        return sClean;
    }

    public String getTrama(){
        return trama;
    }

    private int Index(int campo){
        //devuelve la posicion donde empieza el campo
        try{
            if ((trama.length() > 0) && (campo > 0)){
                String tmp = new String();
                int i = 0, cont = 1, p=0;
                while(true){
                    if (cont == campo){
                        break;
                    }
                    else{
                        p = trama.indexOf(separador,i);
                        if (p != -1) {
                            cont++;
                            i=p+1;
                        }
                        else {
                            i = -1;
                            break;
                        }
                    } //else cont==campo
                } // while(true)
                return i;
            } //trama.length()
            else return -1;
        }
        catch(Exception e){
            return -1;
        }
    }

    public String getString(int campo){
        if (campo < 0) return null;
        int p=0;
        try{
            String temp = getRight(campo);
            p = temp.indexOf(separador);
            if (p != -1)
                temp = temp.substring(0, p);
            return temp;
        }
        catch(Exception e){
            return null;
        }
    }

    public String getRight(int campo){
        if(campo < 0)
           return null;

        int i = Index(campo);
        if (i == -1)
            return null;
        else
            return trama.substring(i);
    }


    public String getLeft(int campo){
        if(campo < 0)
           return null;

        int i = Index(campo);
        if (i == -1)
            return null;
        if (i == 0)
            return "";

        return trama.substring(0,i-1);
    }


    public String getMid(int campoInicial, int campoFinal){

        Trama trm = new Trama(getRight(campoInicial));

        return trm.getLeft(campoFinal);
    }


    public Integer getInt(int campo){
        if (campo < 0) return null;
        String t = getString(campo);
        if (t != null){
            try{
                return new Integer(t);
            }
            catch (Exception e){
                return null;
            }
        }
        else return null;
    }


    public Long getLong(int campo){
        if (campo < 0) return null;
        String t = getString(campo);
        if (t != null){
            try{
                return new Long(t);
            }
            catch (Exception e){
                return null;
            }
        }
        else return null;
    }

    public int getLen(){
        int i=0,cont=0,p=0;
        while (true){
            p = trama.indexOf(separador,i);
            if(p != -1){
                cont++;
                i = p+1;
            }
            else break;
        }
        return cont;
    }

    public void replace(int campo,String s){
        String str1 = null;
        if (campo < 0) return;
        if(getRight(campo+1) == null)
            str1 = "";
        else
            str1 = separador + getRight(campo+1);

        if(campo <= 1)
            trama = s + str1;
        else
            trama = getLeft(campo) + separador + s + str1;
    }

}
