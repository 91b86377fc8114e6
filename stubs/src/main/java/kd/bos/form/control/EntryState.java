/* Stand-in for the platform: where the focus is in an entry grid (row and cell). */
package kd.bos.form.control;

public class EntryState {

    private final EntryGrid grid;

    EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    /** The focused row (the entry's current row in the model), -1 when there are no rows. */
    public int getFocusRow() {
        return grid.getModel() == null ? -1 : grid.getModel().getEntryCurrentRowIndex(grid.getKey());
    }

    /** The key of the focused cell's field, or null before any cell was clicked. */
    public String getFocusField() {
        return grid.getFocusField();
    }
}
