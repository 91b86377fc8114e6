/* Stand-in for the platform: an entry shown as cards; a click on a card ticks or unticks it, and controls inside a card row may be shown or enabled row by row. */
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** A click on a card ticks it, or unticks it when it was ticked; the other cards keep theirs. */
    @Override
    protected int[] rowClickSelection(int row) {
        int[] selected = getSelectRows();
        if (Arrays.stream(selected).anyMatch(r -> r == row)) {
            return Arrays.stream(selected).filter(r -> r != row).toArray();
        }
        int[] out = Arrays.copyOf(selected, selected.length + 1);
        out[selected.length] = row;
        return out;
    }

    /** Shows or hides controls inside one card. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            show(k + "[" + row + "].visible", visible);
        }
    }

    /** Enables or disables controls inside one card. */
    public void setChildEnable(boolean enable, int row, String... keys) {
        view.setEnable(enable, row, keys);
    }
}
