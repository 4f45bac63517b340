/*
 * Host stand-in (SDK): how a form is shown.
 */
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, Floating, NewWindow
}
