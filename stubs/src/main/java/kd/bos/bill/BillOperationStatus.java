// Stands in for the platform enum kd.bos.bill.BillOperationStatus: the status a bill form is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
