//Stand-in for the Amazon in-app purchasing answer to a purchase request; a successful one carries a receipt.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String m_requestId;
	private final PurchaseRequestStatus m_status;
	private final Receipt m_receipt;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
		m_requestId = requestId;
		m_status = status;
		m_receipt = receipt;
	}

	public String getRequestId() {
		return m_requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return m_status;
	}

	public Receipt getReceipt() {
		return m_receipt;
	}
}
