/* Stand-in for the platform: the grid of a sub-entry, showing the rows under the parent entry's current row. */
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
