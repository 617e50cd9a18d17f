// Stands in for the platform enum kd.bos.bill.OperationStatus: the status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW
}
