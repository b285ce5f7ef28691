package com.nordanix.googleiap;

/**
 * Constants of the Market billing service, API version 1.
 */
public class Consts {
	/** The response codes of a billing request, by their index. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		// An unknown index is RESULT_ERROR.
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if ((index < 0) || (index >= values.length)) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** The states of a purchase, by their index. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		// An unknown index is CANCELED.
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if ((index < 0) || (index >= values.length)) {
				return CANCELED;
			}
			return values[index];
		}
	}

	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
