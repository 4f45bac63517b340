/*
 * Host stand-in (SDK): the level of an operation message.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
