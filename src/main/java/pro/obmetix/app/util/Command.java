/*
 * Receiver turns a command line into a constant with valueOf, so renaming a constant changes the
 * wire text it matches.
 */
package pro.obmetix.app.util;

/**
 * STOMP frame commands. The name of each constant is the command line of its frame.
 */
public enum Command {
	CONNECT, CONNECTED, DISCONNECT, SUBSCRIBE, UNSUBSCRIBE, MESSAGE, RECEIPT, ERROR
}
