/*
 * A checked exception that adds no state or behaviour to Exception.
 */
package org.ralrilin.gui;

public class IgnoredException extends Exception {
}
