/*
 * Checked exception carrying only a caller-supplied message.
 */
package xyz.obvodex.marketplace.limits;

@SuppressWarnings("serial")
public class NotSupportedInThisMethodException extends Exception {
    public NotSupportedInThisMethodException(String msg) {
        super(msg);
    }
}
