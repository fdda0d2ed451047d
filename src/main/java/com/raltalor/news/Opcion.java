/*
 * Holds one drawer menu option: its title and whether it is bold.
 */
package com.raltalor.news;

public class Opcion {
	private String texto;
	private Boolean bold;

	public Opcion(String texto, Boolean bold) {
		this.texto = texto;
		this.bold = bold;
	}

	public String getTexto() {
		return texto;
	}

	public Boolean getBold() {
		return bold;
	}

}
