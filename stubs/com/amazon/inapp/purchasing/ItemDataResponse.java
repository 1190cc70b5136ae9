// Stand-in for the Amazon in-app purchasing (v1) library's item data answer (the stand-in never sends one).
package com.amazon.inapp.purchasing;

public final class ItemDataResponse {

	ItemDataResponse() {
	}
}
