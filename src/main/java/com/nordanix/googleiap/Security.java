/*
 * Checks Market purchase data in two steps before reading its JSON orders into VerifiedPurchase
 * objects. First an SHA1withRSA signature is verified against the Base64 X.509 public key. Then
 * the data's nonce must be in the set that generateNonce fills. The nonce set is static and only
 * touched inside synchronized methods. A nonce is removed on its first match, so the same signed
 * data is refused if it comes again.
 */
package com.nordanix.googleiap;

import android.util.Base64;

import com.nordanix.android.iap.GluDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Verifies the signed purchase data that the Market sends, with the app's public key, and keeps
 * the nonces of the requests that asked for it.
 */
public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Nonces still waiting for their purchase data: generateNonce adds one, and removeNonce or a
	 * matching verifyPurchase takes it out.
	 */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	/** A purchase read from verified data. */
	public static class VerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;

		public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId,
				String productId, String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	public static synchronized long generateNonce() {
		// A repeated random value adds nothing new to the set, so a single removal clears it for
		// both requests.
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	private static synchronized boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}

	/**
	 * Returns the orders of the signed data, or null for a wrong or missing signature, an unknown
	 * nonce or unreadable data.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature,
			String base64PublicKey) {
		// An empty signature is refused here, while an empty signedData string still goes on to
		// the signature check.
		if ((signedData == null) || (signature == null) || (signature.length() == 0)) {
			GluDebug.DDD("Glu IAP", "data or signature missing");
			return null;
		}
		if (!verify(base64PublicKey, signedData, signature)) {
			GluDebug.DDD("Glu IAP", "signature does not match data");
			return null;
		}

		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject jObject = new JSONObject(signedData);
			// optLong gives 0 when the nonce field is missing, so such data passes only if 0 is in
			// the known set.
			long nonce = jObject.optLong("nonce");
			if (!isNonceKnown(nonce)) {
				GluDebug.DDD("Glu IAP", "Nonce not found: " + nonce);
				return null;
			}
			// The nonce is dropped before the orders are read, so data that fails to parse
			// afterwards still uses it up.
			removeNonce(nonce);

			JSONArray jTransactionsArray = jObject.optJSONArray("orders");
			// A missing orders array gives an empty list rather than null.
			int numTransactions = (jTransactionsArray == null) ? 0 : jTransactionsArray.length();
			for (int i = 0; i < numTransactions; i++) {
				JSONObject jElement = jTransactionsArray.getJSONObject(i);
				// purchaseState, productId and purchaseTime are required: getInt, getString and
				// getLong throw JSONException when a field is absent, and that makes the whole
				// result null. An out-of-range state becomes CANCELED, a missing orderId becomes
				// an empty string, and a missing notificationId or developerPayload becomes null.
				purchases.add(new VerifiedPurchase(
						Consts.PurchaseState.valueOf(jElement.getInt("purchaseState")),
						jElement.has("notificationId") ? jElement.getString("notificationId") : null,
						jElement.getString("productId"),
						jElement.optString("orderId", ""),
						jElement.getLong("purchaseTime"),
						jElement.optString("developerPayload", null)));
			}
		} catch (JSONException e) {
			GluDebug.DDD("Glu IAP", "JSON exception: ", e);
			return null;
		}
		return purchases;
	}

	private static boolean verify(String base64PublicKey, String signedData, String signature) {
		try {
			// Any exception is caught and reported as a mismatch: a key that is not valid Base64
			// or X.509, an unknown algorithm, or a signature that does not decode.
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// The data is hashed as UTF-8 bytes, so the signer must sign that same encoding.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			GluDebug.DDD("Glu IAP", "Signature verification failed: ", e);
			return false;
		}
	}
}
