/*
 * Host stand-in (SDK): options of KSQL translation.
 */
package kd.bos.ksql.formater;

public class FormatOptions {
}
