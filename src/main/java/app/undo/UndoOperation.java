package app.undo;

/**
 * What an undo entry reverses: a move to another folder, or a delete (a move to the trash).
 */
public enum UndoOperation {
    MOVE,
    DELETE
}
