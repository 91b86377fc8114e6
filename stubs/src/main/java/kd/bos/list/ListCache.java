/* Stand-in for the platform: a bill list's page cache; the stand-in keeps the selected rows on the list itself, so saving writes nothing. */
package kd.bos.list;

public class ListCache {

    /** The platform writes the list's selected rows to its page's cache; nothing in the stand-in reads them there. */
    public void savePageCache() {
    }
}
