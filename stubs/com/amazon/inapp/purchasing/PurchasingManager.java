// Stand-in for the Amazon in-app purchasing (v1) library's PurchasingManager: a purchase request is answered,
// on a background thread, to every registered observer as FAILED (not paid) unless a test has said otherwise.
// It grants nothing itself.
package com.amazon.inapp.purchasing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class PurchasingManager {
	private static final List<BasePurchasingObserver> observers = new CopyOnWriteArrayList<BasePurchasingObserver>();
	private static final AtomicLong nextRequest = new AtomicLong(1);
	private static volatile boolean answerPaid;

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		if (observer != null && !observers.contains(observer)) observers.add(observer);
	}

	/** Returns the request id at once; the answer follows on a background thread. */
	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = "request-" + nextRequest.getAndIncrement();
		final PurchaseResponse response = new PurchaseResponse(requestId, sku,
				answerPaid ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED);
		new Thread(new Runnable() {
			public void run() {
				for (BasePurchasingObserver observer : observers) observer.onPurchaseResponse(response);
			}
		}).start();
		return requestId;
	}

	/** For tests only (nothing in the app may call it): whether later purchase requests answer as paid. */
	public static void setAnswerPaidForTest(boolean paid) {
		answerPaid = paid;
	}
}
