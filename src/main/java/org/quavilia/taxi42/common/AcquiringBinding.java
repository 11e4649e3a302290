/*
 * Serializable holder for one saved card binding: an id, a masked card number and an expiry date,
 * kept as plain strings and filled through the three-argument constructor or the setters.
 */
package org.quavilia.taxi42.common;

import java.io.Serializable;

public class AcquiringBinding implements Serializable {

	private String bindingId;
	private String maskedPan;
	private String expiryDate;
	
	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	public AcquiringBinding() {
		
	}
	
	public AcquiringBinding(String bindingId, String maskedPan, String expiryDate) {
		this.bindingId = bindingId;
		this.maskedPan = maskedPan;
		this.expiryDate = expiryDate;
	}

	public String getBindingId() {
		return bindingId;
	}
	public String getMaskedPan() {
		return maskedPan;
	}
	public String getExpiryDate() {
		return expiryDate;
	}

	public void setBindingId(String bindingId) {
		this.bindingId = bindingId;
	}

	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

}
