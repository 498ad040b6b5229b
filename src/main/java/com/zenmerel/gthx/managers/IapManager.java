/*
 * Wraps Google Play Billing for subscriptions in a single enum instance. Callers run connect first
 * and wait for ConnectSuccessListener.onSuccess. They then call getSkuDetails to fill
 * skuDetailsList, which startIap, getRevenue and getPeriod search by SKU. Results of a billing
 * flow arrive in the listener that connect installs: it records the token and SKU, acknowledges
 * unacknowledged purchases and reports to the IapFlowListener set by setIapFlowListener.
 * getPurchaseHistory writes the same token and product-ID fields, so whichever callback runs last
 * decides what getPurchaseToken returns.
 */
package com.zenmerel.gthx.managers;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenmerel.gthx.global.GThxApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum IapManager
{
	INSTANCE;

	/**
	 * This is taken from the application object when the enum constant is initialised, so the
	 * billing client is built with the application context rather than an activity.
	 */
	private Context context = GThxApplication.getInstance();
	private BillingClient billingClient;
	/**
	 * Filled by getSkuDetails and read by startIap, getRevenue and getPeriod. It stays null until
	 * the first details query answers.
	 */
	private ArrayList<SkuDetails> skuDetailsList;
	private IapFlowListener iapFlowListener;

	/**
	 * Group 1 is the overall sign, 2 years, 3 months, 4 weeks and 5 days. Each unit part is
	 * optional, so both "P1M" and "P1W3D" match, in either letter case.
	 */
	private static final Pattern GOOGLE_ISO_8601_PATTERN = Pattern.compile(
		      "([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE);

	/**
	 * Last-known purchase values. Both the purchase-update listener and getPurchaseHistory write
	 * them, and they start empty.
	 */
	private String	purchaseToken			= "";
	private String	purchaseItemProductId	= "";

	public void setIapFlowListener(IapFlowListener iapFlowListener)
	{
		this.iapFlowListener = iapFlowListener;
	}

	/**
	 * Purchase token of the last known purchase
	 * 
	 * @return
	 */
	public String getPurchaseToken()
	{
		System.out.println("IapManager - getPurchaseToken");
		return purchaseToken;
	}

	/**
	 * Product ID of the last known purchase
	 * 
	 * @return
	 */
	public String getPurchaseItemProductId()
	{
		return purchaseItemProductId;
	}

	/**
	 * Call first
	 * 
	 * @param listener
	 */
	public void connect(final ConnectSuccessListener listener)
	{
		System.out.println("IapManager - connect");

		// Receives the results of every billing flow that startIap launches on the client built
		// below.
		PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
		{
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
			{
				System.out.println("IapManager - connect - onPurchasesUpdated responseCode " + billingResult.getResponseCode() + " | purchases = " + purchases);

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
				{
					boolean purchased = false;

					for (Purchase purchase : purchases)
					{
						// Pending purchases and other states are skipped, so they neither set the
						// fields nor count as success.
						if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
							continue;

						purchased = true;

						// When several purchased entries arrive, the last one in the list is the
						// one left stored.
						purchaseToken = purchase.getPurchaseToken();

						purchaseItemProductId = purchase.getSku();

						System.out.println("IapManager - connect - onPurchasesUpdated OK purchases - getPurchaseToken");

						// An acknowledgement request is sent only for unacknowledged purchases,
						// and its response is ignored.
						if (!purchase.isAcknowledged())
						{
							AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();

							if (billingClient != null && acknowledgePurchaseParams != null)
							{
								billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
								{
									@Override
									public void onAcknowledgePurchaseResponse(BillingResult billingResult)
									{
									}
								});

							}

						}

					}

					// An OK response with no PURCHASED entry, for example only a pending one,
					// reports onFailed.
					if (iapFlowListener != null)
					{
						if (purchased)
							iapFlowListener.onSuccess();
						else
							iapFlowListener.onFailed();
					}
				}
				else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
				{
					// USER_CANCELED maps to onCanceled. Any other non-OK code, or OK with a null
					// list, falls to onFailed below.
					if (iapFlowListener != null)
						iapFlowListener.onCanceled();
				}
				else
				{
					if (iapFlowListener != null)
						iapFlowListener.onFailed();
				}
			}
		};

		// Each connect call replaces billingClient with a new client; the previous one is not
		// ended here.
		billingClient = BillingClient.newBuilder(context)
			.enablePendingPurchases()
			.setListener(purchasesUpdatedListener)
			.build();

		// Setup is asynchronous. getSkuDetails and getPurchaseHistory use billingClient directly,
		// so they need a connect whose listener has reported onSuccess.
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				System.out.println("IapManager - connect - onBillingSetupFinished responseCode " + billingResult.getResponseCode());

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					// The BillingClient is ready. You can query purchases here.
					if (listener != null)
						listener.onSuccess();
				}
				else
				{
					if (listener != null)
						listener.onFailed();
				}
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				// This only notifies the caller; no reconnect is attempted here.
				if (listener != null)
					listener.onDisconnect();
			}
		});

	}

	/**
	 * Closes the connection and releases all held resources such as service
	 * connections.
	 * <p>
	 * Call this method once you are done with the billing client.
	 */
	public void disconnect()
	{
		if (billingClient != null)
		{
			billingClient.endConnection();
			// Nulling the field makes startIap skip launching a flow. Calling connect again builds
			// a fresh client.
			billingClient = null;
		}
	}

	/**
	 * Returns list of SkuDetails loaded by {@link #getSkuDetails}
	 * 
	 * @return
	 */
	public ArrayList<SkuDetails> getSkuDetailsList()
	{
		return skuDetailsList;
	}

	/**
	 * Loads the subscription details for the given SKU IDs.
	 * 
	 * @param skuIds
	 * @param listener
	 */
	public void getSkuDetails(ArrayList<String> skuIds, final GetProductListener listener)
	{
		System.out.println("IapManager - getSkuDetails");

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		// Only subscriptions are queried, so in-app product IDs in skuIds get no details.
		params.setSkusList(skuIds).setType(BillingClient.SkuType.SUBS);

		SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
			{
				// The stored list is replaced on every response, including failures, where it may
				// become null or empty.
				IapManager.this.skuDetailsList = (ArrayList<SkuDetails>) skuDetailsList;

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					System.out.println("IapManager - getSkuDetails - OK");

					// The listener runs before the logging loop below, and skuDetailsList is
					// already assigned when onSuccess is called.
					if (listener != null)
						listener.onSuccess();
				}
				else
				{
					System.out.println("IapManager - getSkuDetails - NOT OK");

					if (listener != null)
						listener.onFailed();
				}

				if (skuDetailsList != null && !skuDetailsList.isEmpty())
				{

					for (SkuDetails skuDetails : skuDetailsList)
					{
						String sku = skuDetails.getSku();
						String price = skuDetails.getPrice();

						System.out.println("IapManager - getSkuDetails - skuDetails = " + skuDetails);
						System.out.println("IapManager - getSkuDetails - skuDetails.toString() = " + skuDetails.toString());
						System.out.println("IapManager - getSkuDetails - sku = " + sku);
						System.out.println("IapManager - getSkuDetails - price = " + price);

						System.out.println("IapManager - getSkuDetails - getFreeTrialPeriod = " + skuDetails.getFreeTrialPeriod());
						// getPeriod searches the stored list, which at this point is the one just
						// received.
						System.out.println("IapManager - IapManager - getFreeTrialPeriod period  = |" + getPeriod(skuDetails.getSku()) + "|");

					}
				}
			}
		};

		billingClient.querySkuDetailsAsync(params.build(),
			skuDetailsResponseListener);
	}

	/**
	 * Start purchasing, will open the Google play billing Popup
	 * 
	 * @param activity
	 * @param skuID
	 */
	public void startIap(Activity activity, final String skuID)
	{
		if (skuDetailsList != null)
		{

			for (SkuDetails skuDetails : skuDetailsList)
			{
				System.out.println("IapManager - IapManager - getRevenue for loop skuDetails = " + skuDetails);

				// Only the first matching SKU is used: the analytics event is logged, the flow is
				// launched and the method returns. If no entry matches or no details are loaded
				// yet, nothing happens and no listener is called.
				if (skuDetails.getSku().equals(skuID))
				{

					String[][] params = {
						{
							"product_id", skuID
						},
						{
							"price", skuDetails.getPrice()
						},
						{
							"currency_code", skuDetails.getPriceCurrencyCode()
						}
					};

					// This is logged before the client check, so the event is recorded even when
					// billingClient is null and no flow opens.
					AnalyticsManager.INSTANCE.logEvent("PURCHASE_PRODUCT_EVENT", params);

					// Purchase
					BillingFlowParams billingFlowParams = BillingFlowParams
						.newBuilder()
						.setSkuDetails(skuDetails)
						.build();

					// The outcome arrives later in the PurchasesUpdatedListener installed by
					// connect, not as a return value.
					if (billingClient != null)
						billingClient.launchBillingFlow(activity, billingFlowParams);

					return;
				}
			}
		}
	}

	/**
	 * Get app purchase history
	 * 
	 * @param purchaseHistory
	 */
	public void getPurchaseHistory(final GetPurchaseHistory purchaseHistory)
	{
		System.out.println("IapManager - getPurchaseHistory");

		PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener()
		{

			@Override
			public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList)
			{

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null)
				{

					// Each record overwrites the token and product ID, so the last record in the
					// list ends up stored. An empty list leaves them unchanged but still reports
					// success.
					for (PurchaseHistoryRecord purchase : purchasesList)
					{
						purchaseToken = purchase.getPurchaseToken();

						purchaseItemProductId = purchase.getSku();

						System.out.println("IapManager - getPurchaseHistory - queryPurchaseHistoryAsync OK purchases - getPurchaseToken");
						System.out.println("IapManager - getPurchaseHistory - queryPurchaseHistoryAsync OK purchases - toString");
						System.out.println("IapManager - getPurchaseHistory - queryPurchaseHistoryAsync OK purchases - getOriginalJson");

					}

					if (purchaseHistory != null)
					{
						// All good, completion handler
						purchaseHistory.onSuccess();
					}
				}
				else
				{
					if (purchaseHistory != null)
					{
						purchaseHistory.onFailed();
					}
				}
			}
		};

		// Only subscription history is requested.
		billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, purchaseHistoryResponseListener);

	}

	/**
	 * Find revenue from skuId
	 * 
	 * @param skuId
	 * @return
	 */
	public String getRevenue(String skuId)
	{

		System.out.println("IapManager - IapManager - getRevenue skuId " + skuId);

		// Returns "0" when the list is null or no SKU matches. Otherwise it returns the formatted
		// price string from SkuDetails, and the last matching entry wins.
		String revenue = "0";
		if (skuDetailsList != null)
		{
			for (SkuDetails skuDetails : skuDetailsList)
			{
				System.out.println("IapManager - IapManager - getRevenue for loop skuDetails = " + skuDetails);

				if (skuDetails.getSku().equals(skuId))
				{
					revenue = skuDetails.getPrice();

					System.out.println("IapManager - IapManager - getRevenue revenue = " + revenue);
				}
			}
		}

		return revenue;
	}

	/**
	 * Returns the free trial period of the given SKU as readable text,
	 * e.g. "1 Month 2 Week", or an empty string.
	 * 
	 * @param skuId
	 * @return
	 */
	public String getPeriod(String skuId)
	{
		String period = "";

		if (skuDetailsList != null)
		{
			for (SkuDetails skuDetais : skuDetailsList)
			{

				if (skuDetais.getSku().equals(skuId))
				{

					// The free trial period is an ISO 8601 duration string, in the form shown in
					// the trailing example.
					String GOOGLE_FORMAT = skuDetais.getFreeTrialPeriod(); // "P3Y6M4W5D"

					Matcher m = GOOGLE_ISO_8601_PATTERN.matcher(GOOGLE_FORMAT);
					// Text that does not match, such as a value without the leading P, leaves
					// period empty.
					if (m.matches())
					{
						String years = m.group(2);
						String months = m.group(3);
						String weeks = m.group(4);
						String days = m.group(5);

						// For "P1M2W", years is null, months is "1", weeks is "2" and days is
						// null, which gives " 1 Month 2 Week". Unit words are never pluralised,
						// and a sign in group 1 is ignored.
						if (years != null)
						{
							period += years + " " + "Year";
						}

						if (months != null)
						{
							period += " " + months + " " + "Month";
						}

						if (weeks != null)
						{
							period += " " + weeks + " " + "Week";
						}

						if (days != null)
						{
							period += " " + days + " " + "Day";
						}

						// Trimming removes the leading space that each later unit adds when no
						// years part comes first.
						period = period.trim();
					}
				}
			}
		}

		return period;
	}

	/**
	 * Callbacks for connect: success or failure of the setup, and later loss of the service
	 * connection.
	 */
	public interface ConnectSuccessListener
	{
		public void onSuccess();

		public void onFailed();

		public void onDisconnect();
	}

	public interface GetProductListener
	{
		public void onSuccess();

		public void onFailed();
	}

	public interface GetPurchaseHistory
	{
		public void onSuccess();

		public void onFailed();
	}

	/**
	 * Set with setIapFlowListener before startIap. It receives the outcome of each purchase flow
	 * from the listener built in connect.
	 */
	public interface IapFlowListener
	{
		public void onSuccess();

		public void onFailed();

		public void onCanceled();

	}
}
