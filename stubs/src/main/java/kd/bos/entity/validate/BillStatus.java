/*
 * Host stand-in (SDK): the statuses of a bill.
 */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
