package ve.com.megasoft.bean;

import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * Clase que encapsula los valores del teclado.
 */
public class DatosTeclado implements Serializable {
	
	/**
	 * Keep this fixed so serialized instances remain readable after changes to the class.
	 */
	private static final long serialVersionUID = 4831474323581932225L;
	
	/**
	 * Indica si se usa el teclado virtual o el numérico.
	 */
	private boolean tecladoVirtual;
	
	/**
	 * Indica si se muestra el borde del teclado.
	 */
	private boolean bordeTeclado;
	
	/**
	 * Indica si se usa la GUI 4690.
	 */
	private boolean gui4690;
	
	/**
	 * Representa la imagen de backspace del teclado virtual sin borde.
	 */
	private ImageIcon imagenBackspace;
	
	/**
	 * @param bTecladoVirtual - Indica si se usa el teclado virtual o el numérico.
	 * @param bBordeTeclado - Indica si se usa el borde en el teclado.
	 * @param bGui4690 - Indica si se usa la GUI 4690.
	 * @param iBackspace - Imagen de backspace.
	 */
	public DatosTeclado(boolean bTecladoVirtual, boolean bBordeTeclado, boolean bGui4690, ImageIcon iBackspace){
		
		// Values are stored as given. The ImageIcon reference is shared with the caller, not
		// copied, and it may be null since nothing here checks it.
		this.tecladoVirtual = bTecladoVirtual;
		this.bordeTeclado = bBordeTeclado;
		this.gui4690 = bGui4690;
		this.imagenBackspace = iBackspace;
	}

	public boolean isTecladoVirtual() {
		return tecladoVirtual;
	}

	public void setTecladoVirtual(boolean tecladoVirtual) {
		this.tecladoVirtual = tecladoVirtual;
	}

	public boolean isBordeTeclado() {
		return bordeTeclado;
	}

	public void setBordeTeclado(boolean bordeTeclado) {
		this.bordeTeclado = bordeTeclado;
	}
	
	public boolean isGui4690() {
		return gui4690;
	}

	public void setGui4690(boolean gui4690) {
		this.gui4690 = gui4690;
	}

	public ImageIcon getImagenBackspace() {
		return imagenBackspace;
	}
	
	public void setImagenBackspace(ImageIcon imagenBackspace) {
		this.imagenBackspace = imagenBackspace;
	}
}
