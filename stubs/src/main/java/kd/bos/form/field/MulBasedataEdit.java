/*
 * Host stand-in (SDK): a multi-reference field editor.
 */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
