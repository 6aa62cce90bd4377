/*
 * Immutable pair of an integer id and an arbitrary content object.
 */
package org.ralrilin.gui;

public class ActionContent {

    public final int id;
    public final Object content;

    public ActionContent(int id, Object content) {
        this.id = id;
        this.content = content;
    }
}
