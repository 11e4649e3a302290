/*
 * Three credit modes an order can carry; DistributedCall starts at NONE.
 */
package org.quavilia.taxi42.common;

public enum CreditMode {
	NONE
	, TICKET
	, NO_TICKET
}
