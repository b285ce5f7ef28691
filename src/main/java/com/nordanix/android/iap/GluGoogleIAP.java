package com.nordanix.android.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

/**
 * In-app billing for Google Play, implemented on top of the Market billing
 * service.
 * 
 * Used by an activity calling the GluGoogleIAP(Activity, String) constructor,
 * which attaches the activity as the base context and initializes billing.
 */

/** Structure of top level class: BillingRequest
 * - P- RequestPurchase
 * - R- RestoreTransactions
 * - C- ConfirmNotifications
 * - I- CheckBillingSupported
 * - G- GetPurchaseInformation
 */
public class GluGoogleIAP extends Service implements ServiceConnection {
	// BASE64 version of the shared public key. Replaced by the key passed to
	// the constructor.
	private static String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	private final static String GOOGLE_IAP_FAILED_STRING = "~";
	private final static int IAP_CONNECT_RETRY_TIMER = 10000;
	/**
	 * Marker held in m_initRetryTimer after initStatics. init replaces it with
	 * IAP_CONNECT_RETRY_TIMER when the first billing check could not run.
	 */
	private final static int IAP_CONNECT_DO_NOT_RETRY = 0xFACADE;
	private static final int TRANSACTION_STATE_NONE = 0;
	private static final int TRANSACTION_STATE_ACTIVE = 1;
	private static final int TRANSACTION_STATE_SUCCESS = 2;
	private static final int TRANSACTION_STATE_FAILED = 3;
	private static final int TRANSACTION_STATE_CANCELLED = 4;

	/**
	 * These are shared across all instances, including one the system creates through the
	 * no-argument constructor.
	 */
	private static int m_transactionState = TRANSACTION_STATE_NONE;
	private static Thread m_buyProductThread = null;
	private static boolean m_restoredTransactions = false;
	private static boolean m_restoreTransactionsInProgress = false;

	/**
	 * The {@link IMarketBillingService} used to communicate with Google Play.
	 */
	private static IMarketBillingService m_billingService;
	/**
	 * The list of {@link BillingRequest}s that are waiting for the
	 * {@link IMarketBillingService} to be connected.
	 */
	private static LinkedList<BillingRequest> m_pendingRequests;

	/**
	 * The list of {@link BillingRequest}s that we have sent to Google Play, for
	 * which we have not received a response code. This list is maintained so
	 * that we can handle the {@link Consts.ResponseCode}.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests;

	private static Handler m_handler = null;
	private static GluPurchaseObserver m_purchaseObserver;
	// indicates whether IAP is supported on the device
	private static boolean	m_billingSupported;
	// indicates whether we've received confirmation of whether Google IAP is supported or not
	private static boolean m_billingVerified;
	private static boolean m_initialized;
	private static int m_initRetryTimer;

	public static Activity m_activity;

	public static GluGoogleIAP instance = null;

	// guards the item logs and the transaction state
	private static final Object ITEM_MANAGEMENT_LOCK = new Object();

	// stores the product IDs of purchases not yet retrieved
	private static GIAPSaveFile m_purchasedItemLog;
	// stores the product IDs of refunded purchases
	private static GIAPSaveFile m_refundedItemLog;
	private static final String DEFAULT_LANGUAGE = "en";
	private static final String DB_INITIALIZED = "db_initialized";

	public GluGoogleIAP() {
		// The system instantiates the service through this constructor.
		super();

		// everything important is done in GluGoogleIAP(Activity, String)
		GluDebug.DDD("Glu IAP", "ggiap instantiated by system. (don't initialize anything)");
	}
	/*
	 * This is called directly by android code to instantiate this object.
	 */
	public GluGoogleIAP(Activity activity, String sPublicKey) {
		super();
		// The statics outlive any instance, so they are reset here before the key, activity and
		// instance are set. initStatics also clears m_initialized, so init registers a new
		// observer.
		initStatics();
		// Set public key identifier.
		GluGoogleIAP.BASE64_ENCODED_PUBLIC_KEY = sPublicKey;
		// initialize the reference to the activity
		GluGoogleIAP.m_activity = activity;
		GluDebug.DDD("Glu IAP", "ggiap instantiated intentionally");
		// instance must be set before init, because runRequest binds through
		// GluGoogleIAP.instance.
		instance = this;
		// Attaching the activity gives this object a context for bindService and unbindService,
		// since it is not started by the system.
		this.attachBaseContext(m_activity);
		init();
		
	}

	public void init() {
		GluDebug.DDD("Glu IAP", "init (google)");

		if (!m_initialized) {
			// m_handler is always null here. It is set to null in its declaration and in
			// initStatics and assigned nowhere else.
			m_purchaseObserver = new GluPurchaseObserver(m_handler);
			ResponseHandler.register(m_purchaseObserver);
		}

		// This is false only when the service was not connected and binding failed. A queued check
		// returns true and leaves m_billingSupported true until onBillingSupported reports.
		if (!checkBillingSupported()) {
			// Not running yet.
			m_billingSupported = false;
			// But we are checking.
			m_initRetryTimer = IAP_CONNECT_RETRY_TIMER;
		}
		// It is now initialized. (Keep checking if necessary.)
		m_initialized = true;
	}

	private void initStatics() {
		GluDebug.DDD("Glu IAP","~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\ninitializing statics\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		m_billingService = null;
		m_pendingRequests = new LinkedList<BillingRequest>();
		m_sentRequests = new HashMap<Long, BillingRequest>();
		m_handler = null;
		m_purchaseObserver = null;
		m_billingVerified = false;
		m_billingSupported = true;
		m_initRetryTimer = IAP_CONNECT_DO_NOT_RETRY;
	
		m_transactionState = TRANSACTION_STATE_NONE;
			m_restoredTransactions = false;
			m_restoreTransactionsInProgress = false;
		
			m_initialized = false;
			m_buyProductThread = null;
		
			// Each log is loaded lazily from its own file on first use.
			m_purchasedItemLog = new GIAPSaveFile("giapa.dat");
			m_refundedItemLog = new GIAPSaveFile("giapr.dat");
	}	
	/** {@link PurchaseObserver} implementation that tracks the transaction state and item logs. */
	private static class GluPurchaseObserver extends PurchaseObserver {

		public GluPurchaseObserver(Handler handler) {
			super(m_activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			GluDebug.DDD("Glu IAP", "supported: " + supported);
			m_billingSupported = supported;
			m_billingVerified = true;
		}

		// this is the function that receives a response from the purchase watcher.
		// purchased items are stored in the purchase log, refunded ones in the refund log
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// Same lock as checkResponseCode, so the log update and the transaction state change
			// together.
			synchronized (ITEM_MANAGEMENT_LOCK) {
				if (purchaseState == Consts.PurchaseState.PURCHASED) {
					// purchaseTime becomes the item's longId, the key GIAPSaveFile uses to skip
					// duplicates.
					instance.storeItemToAdd(itemId, purchaseTime);
					m_transactionState = TRANSACTION_STATE_SUCCESS;
				} else if (purchaseState == Consts.PurchaseState.REFUNDED) {
					instance.storeItemToRemove(itemId, purchaseTime);
				}
				else if (purchaseState == Consts.PurchaseState.CANCELED) {
					GluDebug.DDD("Glu IAP", "Purchase failed to be processed.");
					m_transactionState = TRANSACTION_STATE_CANCELLED;
				}
			}

		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				Consts.ResponseCode responseCode) {
			GluDebug.DDD("Glu IAP", request.m_productId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				GluDebug
						.DDD("Glu IAP", "Purchase successfully sent to server.");
				// The purchase can still be cancelled by the user, so the
				// transaction state is not changed here.
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				GluDebug.DDD("Glu IAP", "User cancelled.");
				m_transactionState = TRANSACTION_STATE_CANCELLED;
			} else {
				GluDebug.DDD("Glu IAP", "Purchase failed.");
				m_transactionState = TRANSACTION_STATE_FAILED;
			}

		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			GluDebug.DDD("Glu IAP", "completed RestoreTransactions request = "
					+ responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// remember that the transactions have been restored
				SharedPreferences.Editor editor = m_activity
						.getPreferences(MODE_PRIVATE).edit();
				// managedCallRestoreTransactions reads this flag, so a successful restore is not
				// requested again.
				editor.putBoolean(DB_INITIALIZED, true);
				editor.commit();
			}

		}

	}

	
	/** Binds to MarketBillingService by way of an Intent. */
	private boolean bindToMarketBillingService() {
		if (GluGoogleIAP.m_activity == null) {
			GluDebug
					.DDD("Glu IAP",
							"bindToMarketBillingService() before activity instantiated.");
		} else {
			try {
				GluDebug.DDD("Glu IAP", "binding to Market billing service");
				boolean bindResult = false;
				Intent serviceIntent = new Intent(
						"com.android.vending.billing.MarketBillingService.BIND");
				// Android 5.0 and later bind only explicit service intents.
				serviceIntent.setPackage("com.android.vending");
				if (serviceIntent == null) {
					GluDebug
							.DDD("Glu IAP",
									"Could not create market billing service intent...");
				} else {
					bindResult = bindService(serviceIntent, this,
							BIND_AUTO_CREATE);
					if (bindResult == false) {
						GluDebug.DDD("Glu IAP",
								"Could not bind to service.");
					} else {
						return true;
					}
				}

			} catch (SecurityException e) {
				GluDebug.DDD("Glu IAP", "Security exception: " + e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Called when this service is started.
	 * 
	 * @param intent
	 *            the intent with the command to run
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		GluDebug.DDD("Glu IAP", "ggi ~~ onstart");
		// This checks the static instance and m_activity, not this object. Starts are ignored
		// until the activity constructor has run and after onIAPDestroy.
		if ((instance == null) || (GluGoogleIAP.m_activity == null)) {
			if (GluGoogleIAP.m_activity != null) {
				GluDebug.DDD("Glu IAP",
						"Unauthorized GluGoogleIAP service creation blocked.");
			}
		} else {
			handleCommand(intent, startId);
		}
	}

	/**
	 * Executes commands passed into this {@link Service}. The following
	 * actions are supported:
	 * <ul>
	 * <li> com.nordanix.googleiap.CONFIRM_NOTIFICATION
	 * <li> com.nordanix.googleiap.GET_PURCHASE_INFORMATION
	 * <li> com.android.vending.billing.PURCHASE_STATE_CHANGED
	 * <li> com.android.vending.billing.RESPONSE_CODE
	 * </ul>
	 * @param intent
	 *            the request details
	 * @param startId
	 *            an identifier for the service request
	 */
	private void handleCommand(Intent intent, int startId) {
		if (intent == null) {
			if (GluGoogleIAP.m_activity != null) {
				GluDebug
						.DDD("Glu IAP",
								"Why the hell are we getting null intents here? GAH...");
			}
			return;
		}

		String action = intent.getAction();
		GluDebug.DDD("Glu IAP", "handleCommand() action: " + action);
		if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action)) {
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);
		} else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
			getPurchaseInformation(startId, notifyId);
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent
					.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(startId, signedData, signature);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing request_id gives -1. Only IDs of 0 or more are stored, so that lookup
			// finds nothing and is ignored.
			long requestId = intent.getLongExtra("request_id",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			// A missing response_code is treated as RESULT_ERROR.
			int responseCodeIndex = intent.getIntExtra("response_code",
					Consts.ResponseCode.RESULT_ERROR.ordinal());
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
			checkResponseCode(requestId, responseCode);
		}
	}

	/**
	 * This is the entry point for {@link ServiceConnection}. This method is
	 * called when this Service is connected to the MarketBillingService.
	 * 
	 * @param className
	 *            the name of the component that has been connected to
	 * @param service
	 *            the service object that can be used to call back into the
	 *            (remote) service
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		GluDebug.DDD("Glu IAP", "GluGoogleIAP - on service connected");
		m_billingService = IMarketBillingService.Stub.asInterface(service);
		// Requests queued while binding run as soon as the connection is up.
		runPendingRequests();
	}

	/**
	 * This is the entry point for {@link ServiceConnection}. This method is
	 * called when this Service is disconnected to the MarketBillingService.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		GluDebug.DDD("Glu IAP", "on service disconnected");
		m_billingService = null;
	}

	/**
	 * This is the entry point for {@link Service} binding. Binding to this
	 * service is not supported, so no binder is returned.
	 */
	@Override
	public IBinder onBind(Intent i) {
		GluDebug.DDD("Glu IAP", "on service bind");
		return null;
	}

	/**
	 * Runs the requests waiting for the billing service connection. If a
	 * request cannot be run, binds to the billing service again; otherwise
	 * stops the service for the highest start ID that was handled.
	 */
	private void runPendingRequests() {
		GluDebug.DDD("Glu IAP", "runPendingRequests()");
		int maxStartId = -1;
		BillingRequest request;
		// The head is only removed after it runs. A request that cannot run stays at the front, so
		// the queue keeps its order across the rebind.
		while ((request = m_pendingRequests.peek()) != null) {
			if (request.runIfConnected()) {
				m_pendingRequests.remove();
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				GluDebug.DDD("Glu IAP", "short circuited out");
				bindToMarketBillingService();
				return;
			}
		}
		// maxStartId stays -1 when only requests built with startId -1 ran, and then the service
		// is not stopped. Example: start IDs 3, -1 and 5 lead to stopSelf(5).
		if (maxStartId >= 0) {
			GluDebug.DDD("Glu IAP", "stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
		GluDebug.DDD("Glu IAP", "end runPendingRequests()");
	}

	private boolean checkBillingSupported() {
		GluDebug.DDD("Glu IAP", "Checkkkkk billing supported");
		return new CheckBillingSupported().runRequest();
	}

	/**
	 * Called when an in-app billing-related response code is received. This can
	 * happen when checking if in-app billing is supported or when making a
	 * purchase request. The original request object is removed from
	 * {@link #m_sentRequests}.
	 * 
	 * @param requestId
	 *            the ID of the original request
	 * @param responseCode
	 *            the response code from Market
	 */
	private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		GluDebug.DDD("Glu IAP", "received response for request "
				+ requestId + ": " + responseCode);

		BillingRequest request = m_sentRequests.get(Long.valueOf(requestId));
		if (request != null) {
			// If the request was to purchase something and the code is not OK,
			// the purchase failed or was cancelled.
			synchronized (ITEM_MANAGEMENT_LOCK) {
				// Only failed purchase requests change the transaction state here. RESULT_OK
				// leaves it ACTIVE until onPurchaseStateChange reports the outcome.
				if ((request instanceof RequestPurchase)
						&& ((responseCode != Consts.ResponseCode.RESULT_OK))) {

					if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
						m_transactionState = TRANSACTION_STATE_CANCELLED;
					} else {
						m_transactionState = TRANSACTION_STATE_FAILED;
					}
				}
			}
			// The request gets its callback first and is only then dropped from m_sentRequests.
			request.responseCodeReceived(responseCode);
			m_sentRequests.remove(requestId);

		}
	}

	/**
	 * Requests information about the product related to a
	 * GET_PURCHASE_INFORMATION notification.
	 * 
	 * @param startId
	 *            the request that initiated the call to this method
	 * @param notifyId
	 *            the notification ID provided by Android Market.
	 */
	private boolean getPurchaseInformation(int startId, String notifyId) {
		// The single notification ID is wrapped in an array for the shared request type.
		return new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
	}

	/**
	 * Handles a purchase state change. {@link #m_purchaseObserver}
	 * will eventually be called by this.
	 * 
	 * @param startId
	 *            the ID for the service request
	 * @param signedData
	 *            the (unencrypted) purchase state change
	 * @param signature
	 *            a signature of the purchase state change
	 */
	private void purchaseStateChanged(int startId, String signedData,
			String signature) {
		GluDebug.DDD("Glu IAP", "purchaseStateChanged(" + startId + ", " + signedData
				+ ", " + signature + ")");
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(
				signedData, signature, BASE64_ENCODED_PUBLIC_KEY);

		if (purchases != null) {
			ArrayList<String> notifyList = new ArrayList<String>();
			for (Security.VerifiedPurchase vp : purchases) {
				GluDebug.DDD("Glu IAP", "purchaseStateChanged.purchases "
						+ vp.productId);
				// Only purchases carrying a notification ID are confirmed.
				if (vp.notificationId != null) {
					notifyList.add(vp.notificationId);
				}
				// Notify the observer of the purchase state change.
				ResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId,
						vp.orderId, vp.purchaseTime, vp.developerPayload);
			}
			if (!notifyList.isEmpty()) {
				String[] notifyIds = notifyList.toArray(new String[notifyList
						.size()]);
				GluDebug.DDD("Glu IAP", "notifying purchases, count="
						+ notifyIds.length);
				for (int i = 0; i < notifyIds.length; i++) {
					GluDebug.DDD("Glu IAP", "" + i + "=" + notifyIds[i]);
				}
				// only confirm once the purchases could be saved
				if (m_purchasedItemLog.isValid()) {
					confirmNotifications(startId, notifyIds);
				}
			}
		}
	}

	/**
	 * Confirms the receipt of a purchase state change.
	 * 
	 * @param startId
	 * @param notifyIds
	 *            the identifiers related to each purchase state change. An
	 *            identifier seems to be what Market uses to tell you that
	 *            updated information is available for a product
	 * @return whether the request was run or queued
	 */
	private boolean confirmNotifications(int startId, String[] notifyIds) {
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}

	private void storeItemToAdd(String productId, long longId) {
		m_purchasedItemLog.addItem(productId, longId);
	}

	private void storeItemToRemove(String productId, long longId) {
		m_refundedItemLog.addItem(productId, longId);
	}

	// Returns the oldest purchased product that hasn't been retrieved yet, or null
	public String retrieveProduct() {
		String product = null;

		// Returns products oldest first. Each is marked consumed and saved, so it is returned
		// once.
		if (m_purchasedItemLog.hasUnhandledItems()) {
			product = m_purchasedItemLog.getTopItem().productId;
			m_purchasedItemLog.removeTopItem();
		}
		return product;
	}

	// Requests the purchase of the specified item
	private void doBuyProduct(String product) {
		GluDebug.DDD("Glu IAP", "Requesting purchase for " + product);

		if (!requestPurchase(product)) {
			GluDebug
					.DDD("Glu IAP", "Request purchase failed for some reason. (probably bad connection)");
			// Reached only when the purchase request could neither run nor be queued.
			m_transactionState = TRANSACTION_STATE_FAILED;
		}

	}

	/**
	 * Requests the purchase of a product.
	 * 
	 * @param productId
	 *            the identifier of the product to request for order
	 * @return whether the request was run or queued
	 */
	private boolean requestPurchase(String productId) {
		return new RequestPurchase(productId).runRequest();
	}

	// Runs the requested product's purchase in a new thread
	public void buyProduct(final String product) {
		// Callers poll getTransactionStatus. It moves from ACTIVE to SUCCESS, FAILED or CANCELLED
		// through the observer callbacks, checkResponseCode or RequestPurchase.run.
		m_transactionState = TRANSACTION_STATE_ACTIVE;
		if (m_buyProductThread != null) {
			GluDebug.DDD("Glu IAP", "Attempted to buy product while purchase in progress.");
			return;
		}
		if (!m_billingSupported) {
			m_transactionState = TRANSACTION_STATE_FAILED;
			return;
		}
		m_buyProductThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					GluDebug.DDD("Glu IAP","Sleep for 1000 ms interrupted...somehow." + e);
				}
				// The product ID is lower-cased before sending, for example "Coins_100" becomes
				// "coins_100".
				doBuyProduct(product.toLowerCase());
				// This is cleared once the request has been run or queued, not when the purchase
				// finishes.
				m_buyProductThread = null;
			}
		};
		m_buyProductThread.start();
	}

	public int getTransactionStatus() {
		return m_transactionState;
	}

	/**
	 * A {@link BillingRequest} that confirms that in-app billing is supported.
	 */
	public static class CheckBillingSupported extends BillingRequest {
		/**
		 * A start ID of -1 is never passed to stopSelf by runPendingRequests.
		 */
		public CheckBillingSupported() {
			// This object is never created as a variable.
			super(-1);
			GluDebug.DDD("Glu IAP", "~~ CheckBillingSupported");
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			// m_billingService is non-null here, because run is only called from runIfConnected
			// after its null check.
			Bundle response = m_billingService.sendBillingRequest(request);

			int result = response.getInt("RESPONSE_CODE");
			GluDebug.DDD(
					"Glu IAP",
					"CheckBillingSupported response code: "
							+ Consts.ResponseCode.valueOf(result)
							+ "  packageID="
							+ GluGoogleIAP.m_activity.getPackageName());

			// Any code other than RESULT_OK is reported as unsupported.
			ResponseHandler.checkBillingSupportedResponse(result == Consts.ResponseCode.RESULT_OK
					.ordinal());
			// runIfConnected stores a request in m_sentRequests only for IDs of 0 or more, so this
			// return value decides whether a RESPONSE_CODE for this check is tracked.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * A {@link BillingRequest} that notifies Market that a purchase
	 * notification was received by your application.
	 */
	public static class ConfirmNotifications extends BillingRequest {
		final String[] m_notifyIds;

		/**
		 * @param startId
		 *            an identifier for the invocation instance of this service
		 * @param notifyIds
		 *            the identifiers related to each purchase state change
		 */
		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			// This object is never created as a variable.
			m_notifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * A {@link BillingRequest} that requests information about a purchase state
	 * change. The server should respond to this request with a list of
	 * transactions for the specified notification identifiers. Each transaction
	 * will be sent to this application using a PURCHASE_STATE_CHANGED intent
	 * for processing. After receiving the list of transactions, the application
	 * should call {@link #confirmNotifications(int, String[])}.
	 */
	public static class GetPurchaseInformation extends BillingRequest {
		long m_cryptographicNonce;
		final String[] m_notifyIds;

		/**
		 * @param startId
		 *            an identifier for the invocation instance of this service
		 * @param notifyIds
		 *            the identifiers related to each purchase state change
		 */
		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			// This object is never created as a variable.
			m_notifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			// A fresh nonce is made on every run. onRemoteException removes it again when the send
			// fails.
			m_cryptographicNonce = Security.generateNonce();

			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", m_cryptographicNonce);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}

	}

	/**
	 * A {@link BillingRequest} to retrieve a list of owned items from the
	 * server.
	 */
	public static class RestoreTransactions extends BillingRequest {
		long m_cryptographicNonce;

		public RestoreTransactions() {
			// This object is never created as a variable.
			super(-1);
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(instance, this, responseCode);
		}

		@Override
		protected long run() throws RemoteException {
			m_cryptographicNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", m_cryptographicNonce);
			Bundle response = m_billingService.sendBillingRequest(request);

			logResponseCode("restoreTransactions", response);
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * A {@link BillingRequest} to request for an order to be made. The
	 * {@link #m_developerPayload}, if set, is sent along with the purchase
	 * request.
	 */
	public static class RequestPurchase extends BillingRequest {
		public final String m_developerPayload;
		public final String m_productId;

		/**
		 * {@link RequestPurchase#RequestPurchase(String, String)} without a
		 * developer payload.
		 * 
		 * @param productId
		 *            the item to request for order
		 */
		public RequestPurchase(String productId) {
			this(productId, null);
		}

		/**
		 * @param productId
		 *            the item to request for order
		 * @param developerPayload
		 *            optional information sent along with the purchase
		 */
		public RequestPurchase(String productId, String developerPayload) {
			// This object is never created as a variable.
			super(-1);
			this.m_productId = productId;
			this.m_developerPayload = developerPayload;
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(instance, this, responseCode);
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", m_productId);
			GluDebug.DDD("Glu IAP", "run.m_productId - " + m_productId);
			// Note that the developer payload is optional.
			if (m_developerPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
				GluDebug.DDD("Glu IAP", "run.m_developerPayload - " + m_developerPayload);
			}
			Bundle response = m_billingService.sendBillingRequest(request);
			PendingIntent pendingIntent = response
					.getParcelable("PURCHASE_INTENT");
			if (pendingIntent == null) {
				GluDebug.DDD("Glu IAP", "Error with requestPurchase");
				// Without a purchase intent the purchase fails at once, and the invalid ID keeps
				// it out of m_sentRequests.
				m_transactionState = TRANSACTION_STATE_FAILED;
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			} else {
				Intent intent = new Intent();
				GluDebug.DDD("Glu IAP", "Starting RequestPurchase");
				ResponseHandler.buyPageIntentResponse(pendingIntent, intent);

				long requestId = response.getLong("REQUEST_ID",
						Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				GluDebug.DDD("Glu IAP", "Done with RequestPurchase, requestId(this still valid?) = "
						+ requestId);
				return requestId;
			}
		}
	}

	/**
	 * Extend this class for each request type and implement run().
	 */
	public abstract static class BillingRequest {
		/**
		 * The ID generated when the request was sent to Google Play. This is
		 * used to be able to remove the request from m_sentRequests when a
		 * {@link Consts.ResponseCode} is received from Google Play.
		 */
		protected long m_requestId;
		private final int m_startId;

		/**
		 * @param startId
		 *            an identifier for the invocation instance of this
		 *            service (-1 if startId is not used)
		 */
		public BillingRequest(int startId) {
			GluDebug.DDD("Glu IAP", "BillingRequest ctor");
			this.m_startId = startId;
		}

		/**
		 * Gets the startId for this request.
		 * 
		 * @return the start ID for the request
		 */
		public int getStartId() {
			return m_startId;
		}

		/**
		 * Called along with any other parameters provided in the
		 * RESPONSE_CODE intent action.
		 * 
		 * @param responseCode
		 *            the response code for the in-app billing request
		 */
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}

		/**
		 * Called when an error occurs while sending a request to Market.
		 * 
		 * @param e
		 *            the exception
		 */
		protected void onRemoteException(RemoteException e) {
			GluDebug.DDD("Glu IAP", "remote billing service crashed " + e);
			// Clearing the service makes the next runRequest bind again instead of calling a dead
			// binder.
			m_billingService = null;
		}

		/**
		 * @return the request ID for the purchase
		 * @throws RemoteException
		 */
		protected abstract long run() throws RemoteException;

		/**
		 * Runs the request if the billing service is connected. Requests with
		 * a valid request ID are remembered until their response code arrives.
		 * 
		 * @return whether the request was run
		 */
		public boolean runIfConnected() {
			GluDebug.DDD("Glu IAP", this.getClass().getSimpleName());

			if (m_billingService != null) {
				try {
					// m_requestId is stored even when negative, but only IDs of 0 or more are
					// tracked.
					m_requestId = run();
					GluDebug.DDD("Glu IAP", "request id: " + m_requestId);
					// If the request ID is less than 0, then the request
					// failed.
					if (m_requestId >= 0) {
						m_sentRequests.put(Long.valueOf(m_requestId), this);
					}
					// This returns true even when the request ID is negative. Such a request
					// counts as run but is never matched to a response code.
					return true;
				} catch (RemoteException e) {
					onRemoteException(e);
				}
			}
			return false;
		}

		/**
		 * If the {@link IMarketBillingService} was already binded, the
		 * {@link BillingRequest} is run. Otherwise, this request is added to
		 * the list of requests that are awaiting authorization and a binding
		 * with the {@link IMarketBillingService} is initiated.
		 */
		public boolean runRequest() {
			boolean bSuccess = true;
			// runRequest returns false only when the service is not connected and binding failed.
			// The request is then neither run nor queued.
			if (runIfConnected() == false) {
				if (GluGoogleIAP.instance.bindToMarketBillingService()) {
					GluDebug.DDD("Glu IAP", "Adding pending request...");
					m_pendingRequests.add(this);
				} else {
					bSuccess = false;
				}
			}
			return bSuccess;
		}

		/**
		 * Creates the request bundle with the billing request method, the
		 * API version (always 1) and the package name.
		 * 
		 * @param request
		 *            the {@link String} to put under the BILLING_REQUEST key
		 * @return the bundle that contains the above data
		 */
		protected Bundle makeRequestBundle(String request) {
			Bundle bundle = new Bundle();
			bundle.putString("BILLING_REQUEST", request);
			GluDebug.DDD("Glu IAP", "makeRequestBundle.method - " + request);
			// API version 1 is sent with every request.
			bundle.putInt("API_VERSION", 1);
			bundle
					.putString("PACKAGE_NAME",
							GluGoogleIAP.m_activity.getPackageName());
			GluDebug.DDD("Glu IAP", "makeRequestBundle.package - "
					+ GluGoogleIAP.m_activity.getPackageName());
			return bundle;
		}

		/**
		 * @param logMessage
		 * @param response
		 */
		protected void logResponseCode(String logMessage, Bundle response) {
			int responseCodeIndex = response.getInt("RESPONSE_CODE");
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
			GluDebug.DDD("Glu IAP", logMessage + " received "
					+ responseCode.toString());
		}
	}

	private boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	// Restores transactions unless a restore is running or has already been completed
	private void managedCallRestoreTransactions() {
		if (m_restoreTransactionsInProgress) {
			return;
		}
		GluDebug.DDD("Glu IAP", "managedCallRestoreTransactions() [FIXME: this is not complete]");
		m_restoreTransactionsInProgress = true;
		// A restore is requested only while the DB_INITIALIZED preference is unset.
		if (!m_activity.getPreferences(MODE_PRIVATE).getBoolean(DB_INITIALIZED, false)) {
			m_restoredTransactions = restoreTransactions();
		} else {
			m_restoredTransactions = true;
			// Only initStatics clears m_restoreTransactionsInProgress once a restore has been
			// sent.
			m_restoreTransactionsInProgress = false;
		}
	}

	/*
	 * Used to keep track of what items have been purchased and processed
	 * accordingly in a previous instance of the application.
	 */
	private static class GIAPSaveFile {

		private Vector<GIAPSingleItem> m_items;
		private String m_filename;
		private boolean m_loaded;
		private boolean m_exceptionOnSave;

		// Constructor.
		public GIAPSaveFile(String filename) {
			m_items = new Vector<GIAPSingleItem>();
			m_filename = null;
			m_loaded = false;
			m_exceptionOnSave = false;
			m_filename = filename;
		}

		// Used to store the information on a single purchased order.
		private class GIAPSingleItem {
			private String productId;
			private boolean consumed;
			private long longId;
			// This is for any further requirements that may come up when format
			// changes and older installs need to note this.
			private byte reserved[];

			public GIAPSingleItem() {
				productId = null;
				consumed = false;
				longId = 0;

				// The reserved bytes are written and read back as 32 bytes per record, keeping the
				// record length fixed.
				this.reserved = new byte[32];
				for (int i = 0; i < reserved.length; i++) {
					reserved[i] = 0;
				}
			}
		}

		// Add a new item if not already processed
		public void addItem(String productId, long longId) {
			// The file is read once, on first use, then kept in memory.
			loadFile();

			for (int i = 0; i < m_items.size(); i++) {
				// Duplicates are detected by longId alone, which holds the purchase time, and
				// consumed entries count too. A purchase re-reported with the same time is
				// therefore not handed out twice, but two products bought at the same time would
				// keep only the first.
				if (m_items.elementAt(i).longId == longId) {
					//already added; don't add it again
					return;
				}
			}

			GIAPSingleItem newItem = new GIAPSingleItem();
			newItem.productId = productId;
			newItem.longId = longId;
			newItem.consumed = false;

			m_items.add(newItem);

			// The whole list is rewritten on every added item.
			saveFile();
		}

		// Determine if there are any items left unprocessed.
		public boolean hasUnhandledItems() {
			loadFile();

			boolean result = false;
			for (int i = 0; i < m_items.size(); i++) {
				// Consumed entries stay in the list and the file, marked rather than removed.
				if (m_items.elementAt(i).consumed == false) {
					result = true;
				}
			}

			return result;
		}

		// Returns the oldest item in the index which has not been consumed
		// (ie: processed as done and paid)
		private GIAPSingleItem getTopItem() {
			// Oldest means first unconsumed in list order, which is insertion and file order.
			GIAPSingleItem item = null;

			for (int i = 0; i < m_items.size(); i++) {
				if (m_items.elementAt(i).consumed == false) {
					item = m_items.elementAt(i);
					break;
				}
			}
			if (item == null) {
				GluDebug.DDD("Glu IAP", "No top item. Crashing now.");
			}

			return item;
		}

		// Removes the oldest item from the index that has not been consumed.
		private void removeTopItem() {
			GIAPSingleItem item = getTopItem();
			item.consumed = true;

			saveFile();
		}

		// Load the save file.
		private void loadFile() {
			// Do not reload save file if already loaded.
			if (m_loaded) {
				return;
			}
			// The flag is set before reading, so a load that throws is never retried. Items read
			// before the exception stay in the list.
			m_loaded = true;

			try {
				GluDebug.DDD("Glu IAP", "Loading " + m_filename);

				File existingFile = new File(GluUtil
						.getSecureSaveDirectory()
						+ this.m_filename);
				if (existingFile.exists()) {
					FileInputStream fisCrc32 = GluUtil.getFISCrc32(existingFile);

					boolean isSecure = false;

					// Record layout is string, long, boolean, then the 32 reserved bytes. It must
					// match the write order in saveFile exactly, or every later record is misread.
					while (fisCrc32.available() > 0) {

						// isSecure becomes true only once a record has been read, so an empty file
						// skips the integrity check.
						isSecure = true;

						GIAPSingleItem loadedItem = new GIAPSingleItem();

						loadedItem.productId = GluUtil.readString(fisCrc32);
						loadedItem.longId = GluUtil.readLong(fisCrc32);
						loadedItem.consumed = GluUtil.readBoolean(fisCrc32);
						GluUtil.readByteArray(fisCrc32, loadedItem.reserved); // Reserved
																				// info
																				// (for
																				// future
																				// expansion)

						m_items.add(loadedItem);

						GluDebug.DDD("Glu IAP", "Loading " + loadedItem.productId + " " + loadedItem.longId + " "
								+ loadedItem.consumed);

					}

					fisCrc32.close();

					// On a failed integrity check the file is deleted and the in-memory list
					// cleared, so every record is dropped, not just the bad one.
					if (isSecure && GluUtil.verifySecureFile(existingFile) == false) {
						GluDebug.DDD("Glu IAP", "File " + m_filename + " integrity failed.");
						existingFile.delete();
						m_items.removeAllElements();
					}
				}
			} catch (Exception e) {
				GluDebug.DDD("Glu IAP", "Exception loading file " + m_filename
						+ ". Come on, you can be cleaner than that.", e);
			}
		}

		// Save the save file
		private void saveFile() {
			try {
				GluDebug.DDD("Glu IAP", "Saving " + m_filename);

				File existingFile = new File(GluUtil
						.getSecureSaveDirectory()
						+ this.m_filename);
				// Records go to a temporary file first, and GluUtil.saveSecureFile then receives
				// the target file.
				File tempFile = GluUtil.getTmpSecureFile();
				FileOutputStream fos = new FileOutputStream(tempFile, false);

				for (int i = 0; i < m_items.size(); i++) {
					GluUtil.writeString(fos, m_items.elementAt(i).productId);
					GluUtil.writeLong(fos, m_items.elementAt(i).longId);
					GluUtil.writeBoolean(fos, m_items.elementAt(i).consumed);
					GluUtil.writeByteArray(fos, m_items.elementAt(i).reserved);

					GluDebug.DDD("Glu IAP",
							"Saving " + m_items.elementAt(i).productId
									+ " " + m_items.elementAt(i).longId + " "
									+ m_items.elementAt(i).consumed);
				}

				fos.close();

				GluUtil.saveSecureFile(existingFile);
				this.m_exceptionOnSave = false;
			} catch (Exception e) {
				GluDebug.DDD("Glu IAP", "Exception saving file " + m_filename
						+ ". Come on, you can be cleaner than that." + e);
				// isValid reports this flag, so it reflects only the most recent save.
				this.m_exceptionOnSave = true;
			}
		}

		// Return whether the last save of this file succeeded.
		public boolean isValid() {
			return !m_exceptionOnSave;
		}
	}

	/**
	 * Unbinds from the Market Billing Service
	 */
	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound, so
			// unbinding twice is harmless.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// This might happen if the service was not bound
		}
	}

	// Attributes are not supported for Google IAP.
	public String getAttribute(int attributeId, String languageCode) {
		// Always "~", whatever the arguments.
		return GOOGLE_IAP_FAILED_STRING;
	}
	
	public boolean isGoogleServiceConnected() {
		// This returns the support flag, not the connection state. It stays true until a check
		// reports otherwise.
		return m_billingSupported;
	}
	
	public boolean isIAPSupported() {
		// SDK levels below 4 (Donut) always report no support.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
			return false;
		}
		return m_billingSupported;
	}
	public void onIAPDestroy() {
		GluDebug.DDD("Glu IAP", "onIAPDestroy()");
		ResponseHandler.unregister(null);
		// Unbinds the Market Billing Service.
		unbind();
		
		// With m_activity null, onStart ignores later starts and bindToMarketBillingService
		// refuses to bind.
		m_activity = null;
	}
}
