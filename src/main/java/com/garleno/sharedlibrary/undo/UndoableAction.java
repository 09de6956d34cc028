/*
 * Base for a named reversible action: subclasses implement doing and undoing, and both checks
 * default to true.
 */
package com.garleno.sharedlibrary.undo;

abstract public class UndoableAction {
    String name = null;
    public UndoableAction(String name) {
        this.name = name;
    }

    public abstract void doAction();
    public boolean doable() { return true; }

    public abstract void undoAction();
    public boolean undoable() { return true; }
}
