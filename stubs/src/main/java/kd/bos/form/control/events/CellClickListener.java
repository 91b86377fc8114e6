/* Stand-in for the platform: told of clicks on the cells of an entry grid. */
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
