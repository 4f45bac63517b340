/*
 * Host stand-in (SDK): the kinds of message boxes.
 */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Test
}
