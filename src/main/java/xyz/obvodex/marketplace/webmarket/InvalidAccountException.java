/*
 * Checked exception that carries no message or data of its own.
 */
package xyz.obvodex.marketplace.webmarket;

@SuppressWarnings("serial")
public class InvalidAccountException extends Exception {
}
