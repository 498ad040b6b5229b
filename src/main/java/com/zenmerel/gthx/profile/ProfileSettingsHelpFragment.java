/*
 * Runs the help page of the settings pager. Three labels open web pages with ACTION_VIEW, and the
 * reopen label asks the server to restore the first-run starter pack, then confirms in a popup.
 * The restore label starts a chain of asynchronous calls in which each step begins only from the
 * previous step's success: connect to billing, read the purchase history, list the server's
 * products, match the purchase to a product, send the receipt, and then refresh the subscription
 * status. The restore label is hidden when the view is created.
 */
package com.zenmerel.gthx.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.IapManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.IapProducts;
import com.zenmerel.gthx.utils.PopupUtil;
import com.zenmerel.gthx.views.AppVersionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileSettingsHelpFragment extends Fragment {

    private TextView faqTextView;
    private TextView tosTextView;
    private TextView ppTextView;
    private TextView reopenTextView;
    private TextView restoreTextView;
    /**
     * Refreshed in onResume, so the shown version is current each time the page returns.
     */
    private AppVersionView appVersionView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.profile_settings_help_fragment, container, false);
        }

        faqTextView = (TextView) view.findViewById(R.id.faqTextView);
        tosTextView = (TextView) view.findViewById(R.id.tosTextView);
        ppTextView = (TextView) view.findViewById(R.id.ppTextView);
        reopenTextView = (TextView) view.findViewById(R.id.reopenTextView);
        restoreTextView = (TextView) view.findViewById(R.id.restoreTextView);
        appVersionView = (AppVersionView) view.findViewById(R.id.appVersionView);

        // Hidden as soon as the view is built, so the restore click handler can be reached only if
        // the label is shown again.
        restoreTextView.setVisibility(View.GONE);

        setOnClicks();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        appVersionView.updateVersion();
    }

    private void setOnClicks() {
        faqTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an https uri lets the system choose a browser to show the help
                // page.
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.app.example/#/help"));
                startActivity(openURL);
            }
        });

        tosTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.app.example/#/terms"));
                startActivity(openURL);
            }
        });

        ppTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.app.example/#/privacy"));
                startActivity(openURL);
            }
        });

        reopenTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success, a popup with only an OK button confirms the restore; its OK and
                // cancel listeners do nothing beyond closing it.
                ContentManager.INSTANCE.restoreFirstRun(new ApiManager.ApiListener() {
                    @Override
                    public void failed(ApiError e, VolleyError volleyError) {
                    }

                    @Override
                    public void success(JSONObject jsonObject, JSONArray jsonArray) {
                        PopupUtil.showPopup(getActivity(), "Starter Pack", "Starter pack has been restored.", "OK", null, false, new PopupUtil.OkActionListener() {
                            @Override
                            public void okAction() {
                            }
                        }, new PopupUtil.CancelActionListener() {
                            @Override
                            public void cancelAction() {
                            }
                        });
                    }
                });
            }
        });

        restoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchase();
            }
        });
    }

    /**
     * The steps are nested callbacks, so each one starts only after the previous one succeeds;
     * only a failed billing connection, or a product list with no matching item, reaches
     * restorePurchaseFailed.
     */
    private void restorePurchase() {
        IapManager.INSTANCE.connect(new IapManager.ConnectSuccessListener() {

            @Override
            public void onSuccess() {
                IapManager.INSTANCE.getPurchaseHistory(new IapManager.GetPurchaseHistory() {
                    @Override
                    public void onSuccess() {
                        ContentManager.INSTANCE.listProducts(new ApiManager.ApiListener() {
                            @Override
                            public void failed(ApiError e, VolleyError volleyError) {
                            }

                            @Override
                            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                                // The server's product list is parsed into IapProducts so that
                                // each item's store id can be compared with the purchase.
                                final IapProducts iapProducts = new Gson().fromJson(jsonObject.toString(), IapProducts.class);
                                IapProducts.Items purchasedProduct = null;
                                // The loop scans every item and keeps the last one whose non-empty
                                // googleProductId equals the purchase's product id. For example,
                                // with items A (id "x") and B (id "") and a purchase id of "x", A
                                // is chosen and B is skipped.
                                for (int i = 0; i < iapProducts.items.size(); i++) {
                                    IapProducts.Items item = iapProducts.items.get(i);
                                    if (item.googleProductId != null && !item.googleProductId.isEmpty() && item.googleProductId.equals(IapManager.INSTANCE.getPurchaseItemProductId())) {
                                        purchasedProduct = item;
                                    }
                                }

                                // A final copy is needed because the anonymous listener below
                                // captures it.
                                final IapProducts.Items finalPurchasedProduct = purchasedProduct;
                                // no listed product matches the purchase
                                if (finalPurchasedProduct == null) {
                                    restorePurchaseFailed();
                                    return;
                                }

                                    // The receipt pairs the billing purchase token with the
                                    // server's own productId, not the store id used for matching.
                                    ContentManager.INSTANCE.addReceipt(IapManager.INSTANCE.getPurchaseToken(), finalPurchasedProduct.productId, new ApiManager.ApiListener() {
                                        @Override
                                        public void failed(ApiError e, VolleyError volleyError) {
                                        }

                                        @Override
                                        public void success(JSONObject jsonObject, JSONArray jsonArray) {
                                            // Once the server accepts the receipt, the
                                            // subscription status is fetched again so that
                                            // ProfileManager can pick up the restored purchase.
                                            ProfileManager.INSTANCE.getSubscriptionStatus(new ApiManager.ApiListener() {
                                                @Override
                                                public void failed(ApiError e, VolleyError volleyError) {

                                                }

                                                @Override
                                                public void success(JSONObject jsonObject, JSONArray jsonArray) {
                                                }
                                            });
                                        }
                                    });
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                    }
                });
            }

            @Override
            public void onFailed() {
                restorePurchaseFailed();
            }

            @Override
            public void onDisconnect() {
            }
        });
    }

    private void restorePurchaseFailed() {

    }
}
