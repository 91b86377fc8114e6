/* Stand-in for the platform: whether a bill opens for a new record, to edit or to view. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
