/*
 * Stand-in for the platform's form operation statuses.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
