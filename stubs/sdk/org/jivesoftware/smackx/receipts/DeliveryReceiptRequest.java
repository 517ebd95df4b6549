/*
 * Stand-in for org.jivesoftware.smackx.receipts.DeliveryReceiptRequest, which smackx 3.2.1 lacks:
 * the message extension <request xmlns='urn:xmpp:receipts'/> (XEP-0184) asking for a delivery
 * receipt.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;

public class DeliveryReceiptRequest implements PacketExtension {
	public String getElementName() {
		return "request";
	}

	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	public String toXML() {
		return "<request xmlns='urn:xmpp:receipts'/>";
	}
}
