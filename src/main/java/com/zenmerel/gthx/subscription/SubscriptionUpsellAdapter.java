/*
 * Renders each product of a shared IapProducts list as a row with name, price, description and
 * optional promo text, and tracks one selected row. A tap records the row's position and rebinds
 * every row so only that row gets the bordered background. It then passes the position to the
 * listener set by the hosting screen.
 */
package com.zenmerel.gthx.subscription;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.IapProducts;

public class SubscriptionUpsellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    private IapProducts iapProducts;

    /**
     * Position of the highlighted row; -1 means no row is highlighted until the first tap.
     */
    private int currentSelected;

    private SubscriptionUpsellAdapterListener subscriptionUpsellAdapterListener;

    public SubscriptionUpsellAdapter(Context context, IapProducts iapProducts) {
        this.context = context;
        this.iapProducts = iapProducts;

        this.currentSelected = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubscriptionUpsellViewHolder(LayoutInflater.from(this.context).inflate(R.layout.subscription_upsell_view_holder, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, final int position) {
        SubscriptionUpsellViewHolder holder = (SubscriptionUpsellViewHolder)vHolder;

        IapProducts.Items data = this.iapProducts.items.get(position);

        holder.productNameTextView.setText(data.displayName);
        // Price and description share one line, joined with a comma, for example "4.99, Monthly
        // access".
        holder.productInfoTextView.setText(data.priceText + ", " + data.displayDescription);

        if (data.promoText != null) {
            holder.promoTextView.setVisibility(View.VISIBLE);

            holder.promoTextView.setText(data.promoText);
        } else {
            // INVISIBLE rather than GONE keeps the promo view's space in the row layout.
            holder.promoTextView.setVisibility(View.INVISIBLE);
        }

        // highlight the selected product
        if (this.currentSelected == position) {
            holder.rootLayout.setBackgroundResource(R.drawable.rounded_rectangle_blue_gray_border);
        } else {
            // Unselected rows need their background cleared explicitly because a recycled view may
            // still carry the highlight from an earlier bind.
            holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds all rows, clearing the old highlight and drawing
                // the new one. The listener is told afterwards, and the call is skipped if no
                // listener is set.
                currentSelected = position;
                notifyDataSetChanged();

                if (subscriptionUpsellAdapterListener != null) {
                    subscriptionUpsellAdapterListener.onSelected(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the list that the activity filtered before it built this adapter.
        return this.iapProducts.items.size();
    }

    public void setSubscriptionUpsellAdapterListener(SubscriptionUpsellAdapterListener subscriptionUpsellAdapterListener) {
        this.subscriptionUpsellAdapterListener = subscriptionUpsellAdapterListener;
    }

    protected class SubscriptionUpsellViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout rootLayout;
        public TextView productNameTextView;
        public TextView productInfoTextView;
        public TextView promoTextView;

        public SubscriptionUpsellViewHolder(View row) {
            super(row);

            this.rootLayout = row.findViewById(R.id.rootLayout);
            this.productNameTextView = row.findViewById(R.id.productNameTextView);
            this.productInfoTextView = row.findViewById(R.id.productInfoTextView);
            this.promoTextView = row.findViewById(R.id.promoTextView);
        }
    }

    public interface SubscriptionUpsellAdapterListener {
        public void onSelected(int position);
    }
}
