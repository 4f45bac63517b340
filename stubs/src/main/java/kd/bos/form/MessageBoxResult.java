/*
 * Host stand-in (SDK): the answer to a confirm box.
 */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No
}
