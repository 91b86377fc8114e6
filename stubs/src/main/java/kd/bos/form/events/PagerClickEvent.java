/* Stand-in for the platform: the user turned a page of a grid or list. */
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int currentPageIndex;
    private final int pageRows;

    /**
     * @param currentPageIndex the page now shown (from 1)
     * @param pageRows rows a page
     */
    public PagerClickEvent(Object source, int currentPageIndex, int pageRows) {
        super(source);
        this.currentPageIndex = currentPageIndex;
        this.pageRows = pageRows;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }
}
