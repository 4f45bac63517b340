/*
 * Host stand-in (SDK): a clickable control.
 */
package kd.bos.form.control;

public class Button extends Control {
}
