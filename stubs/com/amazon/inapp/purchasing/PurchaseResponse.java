// Stand-in for the Amazon in-app purchasing (v1) library's purchase answer.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

	public enum PurchaseRequestStatus {
		/**
		 * Only two statuses here; Amazon's v1 enum also has INVALID_SKU and ALREADY_ENTITLED.
		 */
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final String sku;
	private final PurchaseRequestStatus status;

	PurchaseResponse(String requestId, String sku, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.sku = sku;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getSku() {
		return sku;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}
}
