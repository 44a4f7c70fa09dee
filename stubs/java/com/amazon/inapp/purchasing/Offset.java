/*
 * Stand-in for Amazon In-App Purchasing v1's Offset (com.amazon.inapp.purchasing): where a
 * purchase-updates request starts reading.
 */
package com.amazon.inapp.purchasing;

public enum Offset {
	BEGINNING
}
