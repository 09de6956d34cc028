package com.garleno.sharedlibrary.undo;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Both lists push, peek and pop at the head, so the head is always the newest action and the
 * removal iterators walk from newest to oldest.
 */
public class UndoableActionStack {
    private LinkedList<UndoableAction> doneActionStack = new LinkedList<>();
    private LinkedList<UndoableAction> undoneActionStack = new LinkedList<>();



    /**
     * When doable() is false the action is not run and not recorded, and the redo stack is kept.
     */
    public void doNewAction(UndoableAction newUndoableAction) {
        if (newUndoableAction.doable()) {
            newUndoableAction.doAction();

            //Add the new undo action to the top of the undo stack.
            doneActionStack.push(newUndoableAction);
            //Also, clear the redo stack because the user has made actions that should invalidate the previous redo stack.
            undoneActionStack.clear();
        }
    }

    public boolean undoAvailable() {
        // If the top action refuses, undo is blocked even when older actions could be undone; the
        // stack never skips past it.
        return !doneActionStack.isEmpty() && doneActionStack.peek().undoable();
    }

    public String getNameOfNextActionToUndo() {
        if (!doneActionStack.isEmpty()) {
            return doneActionStack.peek().name;
        }
        return null;
    }

    public String formatUndoText() {
        String nameOfAction = getNameOfNextActionToUndo();
        if (nameOfAction == null) {
            return StaticApp.getStr(R.string.undo);
        }
        return StaticApp.getStr(R.string.format_undo, nameOfAction);
    }

    public boolean redoAvailable() {
        return !undoneActionStack.isEmpty() && undoneActionStack.peek().doable();
    }

    public String getNameOfNextActionToRedo() {
        if (!undoneActionStack.isEmpty()) {
            return undoneActionStack.peek().name;
        }
        return null;
    }

    public String formatRedoText() {
        String nameOfAction = getNameOfNextActionToRedo();
        if (nameOfAction == null) {
            return StaticApp.getStr(R.string.redo);
        }
        return StaticApp.getStr(R.string.format_redo, nameOfAction);
    }

    public void undo() {
        if (undoAvailable()) {
            //Get action that will be undone from the top of the undo stack, undo it, and then move it to the top of the redo stack.
            UndoableAction nextActionThatWillBeUndone = doneActionStack.pop();
            // The action is popped before undoAction runs, so if undoAction throws, the action
            // ends up on neither stack.
            nextActionThatWillBeUndone.undoAction();
            undoneActionStack.push(nextActionThatWillBeUndone);
        }
    }

    /**
     * Returns null when the top action is not undoable even though the stack is not empty, unlike
     * getNameOfNextActionToUndo.
     */
    public UndoableAction getNextActionThatWillBeUndone() {
        if (undoAvailable()) {
            return doneActionStack.peek();
        }
        return null;
    }

    public void redo() {
        if (redoAvailable()) {
            //Get action that will be redone from the top of the redo stack, redo it, and then move it to the top of the undo stack.
            UndoableAction nextActionThatWillBeRedone = undoneActionStack.pop();
            // Same ordering as undo(): if doAction throws, the popped action is on neither stack.
            nextActionThatWillBeRedone.doAction();
            doneActionStack.push(nextActionThatWillBeRedone);
        }
    }

    /**
     * Matches by identity (==), not equals. The match and every older action below it are removed.
     * With no match nothing changes, and the redo stack is never touched.
     */
    public void removeAllDoneActionsUpToAndIncluding(UndoableAction action) {
        //Start at the top of the doneActionStack, find the target action and remove it along with every older action below it.
        ListIterator<UndoableAction> iterator = doneActionStack.listIterator();
        boolean foundDoneAction = false;
        while (iterator.hasNext()) {
            UndoableAction next = iterator.next();
            if (foundDoneAction || action == next) {
                iterator.remove();
                foundDoneAction = true;
            }
        }
    }

    /**
     * Removes only the newest identical instance; older duplicates and the redo stack are left
     * alone.
     */
    public void removeAction(UndoableAction action) {
        //Start at the top of the doneActionStack and go until we find and remove the target action.
        ListIterator<UndoableAction> iterator = doneActionStack.listIterator();
        while (iterator.hasNext()) {
            UndoableAction next = iterator.next();
            if (action == next) {
                iterator.remove();
                break;
            }
        }
    }

    public void removeAllActions() {
        doneActionStack.clear();
        undoneActionStack.clear();
    }
}
