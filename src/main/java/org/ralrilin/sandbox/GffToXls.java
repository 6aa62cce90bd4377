/*
 * Declares a class whose entry point does nothing.
 */
package org.ralrilin.sandbox;

public class GffToXls {

	public static void main(String[] args) {
	}

}
