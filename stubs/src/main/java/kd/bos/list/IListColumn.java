/* Stand-in for the platform: a column of a bill list. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    String getKey();

    /** The field the column shows; a base data field's column reads through it, as "materialid.name". */
    String getListFieldKey();

    LocaleString getCaption();
}
