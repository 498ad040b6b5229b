/*
 * Presents subscription products and runs the purchase. loadData fetches the product list from the
 * server and drops entries without a Google Play id. It then connects billing through queryIap and
 * builds the list through setViews. The adapter reports the tapped row, whose position indexes the
 * filtered iapProducts.items that this activity and the adapter share, and the subscribe button
 * starts the purchase for that row. On a successful purchase the token is sent as a receipt and
 * the subscription status is fetched again, and only then does the activity finish. onDestroy
 * disconnects the billing manager.
 */
package com.zenmerel.gthx.subscription;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.IapManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.IapProducts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionUpsellActivity extends FragmentActivity {

    private RecyclerView recyclerView;
    private TextView subscribeTextView;
    private TextView tosTextView;
    private TextView ppTextView;
    private TextView disclaimerTextView;
    private SubscriptionUpsellAdapter subscriptionUpsellAdapter;

    private IapProducts iapProducts;
    /**
     * Index into the filtered iapProducts.items, or -1 until a row is tapped; the subscribe button
     * refuses to start a purchase while it is -1.
     */
    private int productSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.subscription_upsell_activity);

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
        this.subscribeTextView = (TextView)this.findViewById(R.id.subscribeTextView);
        this.tosTextView = (TextView)this.findViewById(R.id.tosTextView);
        this.ppTextView = (TextView)this.findViewById(R.id.ppTextView);
        this.disclaimerTextView = (TextView)this.findViewById(R.id.disclaimerTextView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(linearLayoutManager);

        this.productSelected = -1;

        this.setOnClicks();
        this.loadData();

        // Purchase results from IapManager come back through this listener. It reads
        // productSelected, so it relies on the purchase having been started from a selected row.
        IapManager.INSTANCE.setIapFlowListener(new IapManager.IapFlowListener() {
            @Override
            public void onSuccess() {
                // The receipt pairs the billing purchase token with the row's server productId,
                // not its googleProductId. A failure at either API step is ignored and leaves the
                // screen open.
                ContentManager.INSTANCE.addReceipt(IapManager.INSTANCE.getPurchaseToken(), iapProducts.items.get(productSelected).productId, new ApiManager.ApiListener() {
                    @Override
                    public void success(@Nullable JSONObject response, @Nullable JSONArray responseArray) {
                        ProfileManager.INSTANCE.getSubscriptionStatus(new ApiManager.ApiListener() {
                            @Override
                            public void success(@Nullable JSONObject response, @Nullable JSONArray responseArray) {
                                // The screen closes only after both the receipt upload and the
                                // status fetch succeed.
                                finish();
                            }

                            @Override
                            public void failed(@NonNull ApiError apiError, @Nullable VolleyError volleyError) {
                            }
                        });
                    }

                    @Override
                    public void failed(@NonNull ApiError apiError, @Nullable VolleyError volleyError) {
                    }
                });
            }

            @Override
            public void onFailed() {
                // Event parameters are an array of key/value pairs; here a single error pair.
                String[][] eventParams = {
                        {"error", "android - cannot start IAP flow"}
                };

                AnalyticsManager.INSTANCE.logEvent("SUBSCRIPTION_VERIFY_ERROR_EVENT", eventParams);
            }

            @Override
            public void onCanceled() {
            }
        });

        AnalyticsManager.INSTANCE.logEvent("VIEW_SUBSCRIPTION_POPUP_EVENT", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the billing connection opened by queryIap when the screen is destroyed.
        IapManager.INSTANCE.disconnect();
    }

    private void setOnClicks() {
        this.subscribeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position indexes iapProducts.items; the picked row's own Google
                // Play id is the SKU bought.
                if (productSelected == -1) {
                    Toast.makeText(SubscriptionUpsellActivity.this, "Please select a product.", Toast.LENGTH_LONG).show();
                } else {
                    System.out.println("IapManager - subscribeTextView - " + iapProducts.items.get(productSelected).googleProductId);
                    
                    IapManager.INSTANCE.startIap(SubscriptionUpsellActivity.this, iapProducts.items.get(productSelected).googleProductId);
                }
            }
        });

        this.tosTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms and privacy links open as ACTION_VIEW intents, which hand the page to
                // whichever app handles web links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/#/terms"));

                SubscriptionUpsellActivity.this.startActivity(intent);
            }
        });

        this.ppTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/#/privacy"));

                SubscriptionUpsellActivity.this.startActivity(intent);
            }
        });
    }

    private void loadData() {
        ContentManager.INSTANCE.listProducts(new ApiManager.ApiListener() {
            @Override
            public void success(@Nullable JSONObject response, @Nullable JSONArray responseArray) {
                System.out.println("IAP - loadData " + response);

                // Gson maps the response JSON into IapProducts; the products, prices and
                // disclaimer text all come from this one response.
                iapProducts = new Gson().fromJson(response.toString(), IapProducts.class);

                // keep only products that have a Google Play product id
                ArrayList<IapProducts.Items> tempItems = new ArrayList<IapProducts.Items>();
                for (int i = 0; i < iapProducts.items.size(); i++) {
                    IapProducts.Items temp = iapProducts.items.get(i);

                    // Items without a Google Play id are dropped, so every row has a SKU to buy.
                    if (temp.googleProductId != null && !temp.googleProductId.isEmpty()) {
                        tempItems.add(temp);
                    }
                }

                // Filtering happens before queryIap and setViews, so the SKU list, the adapter
                // rows and productSelected all index the same list. For example, from items
                // A(googleProductId "sub_m"), B(null) and C("") only A remains, as row 0.
                iapProducts.items = tempItems;

                queryIap();

                setViews();
            }

            @Override
            public void failed(@NonNull ApiError apiError, @Nullable VolleyError volleyError) {
            }
        });
    }

    private void setViews() {
        this.disclaimerTextView.setText(iapProducts.disclaimerText);

        // The adapter holds this same IapProducts object, so its row positions are indexes into
        // iapProducts.items.
        this.subscriptionUpsellAdapter = new SubscriptionUpsellAdapter(this, this.iapProducts);
        this.recyclerView.setAdapter(this.subscriptionUpsellAdapter);
        this.subscriptionUpsellAdapter.notifyDataSetChanged();

        this.subscriptionUpsellAdapter.setSubscriptionUpsellAdapterListener(new SubscriptionUpsellAdapter.SubscriptionUpsellAdapterListener() {
            @Override
            public void onSelected(int productSelected) {
                // The adapter position is stored unchanged; the subscribe button later reads it as
                // the item index.
                SubscriptionUpsellActivity.this.productSelected = productSelected;
            }
        });
    }

    private void queryIap() {
        IapManager.INSTANCE.connect(new IapManager.ConnectSuccessListener() {
            @Override
            public void onSuccess() {
                // SKUs are collected in the filtered list's order. A successful getSkuDetails
                // needs no action here because the prices shown come from the server data.
                ArrayList<String> skuList = new ArrayList<String>();

                for (int i = 0; i < iapProducts.items.size(); i++) {
                    skuList.add(iapProducts.items.get(i).googleProductId);
                }

                IapManager.INSTANCE.getSkuDetails(skuList, new IapManager.GetProductListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailed() {
                        // Billing connected, but the product details could not be fetched; only a
                        // toast and an event follow, and the list stays as it is.
                        Toast.makeText(SubscriptionUpsellActivity.this, "Subscription is not available for this device.", Toast.LENGTH_LONG).show();

                        String[][] eventParams = {
                                {"error", "android - subscription not available"}
                        };

                        AnalyticsManager.INSTANCE.logEvent("SUBSCRIPTION_ERROR_EVENT", eventParams);
                    }
                });
            }

            @Override
            public void onFailed() {
                // All three failure paths log the same event name and differ only in the error
                // text, which is what tells them apart in analytics.
                Toast.makeText(SubscriptionUpsellActivity.this, "Unknown error, please contact support@app.example", Toast.LENGTH_LONG).show();

                String[][] eventParams = {
                        {"error", "android - subscription failed"}
                };

                AnalyticsManager.INSTANCE.logEvent("SUBSCRIPTION_ERROR_EVENT", eventParams);
            }

            @Override
            public void onDisconnect() {
                Toast.makeText(SubscriptionUpsellActivity.this, "Unknown error, please contact support@app.example", Toast.LENGTH_LONG).show();

                String[][] eventParams = {
                        {"error", "android - subscription disconnected"}
                };

                AnalyticsManager.INSTANCE.logEvent("SUBSCRIPTION_ERROR_EVENT", eventParams);
            }
        });
    }
}
