/*
 * Lists purchasable products with a title, a description and a status line that reads either as
 * acquired or as a price. One product id, compared against the same literal twice, is handled as
 * the subscription.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.core.MedicineApp;
import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.billing_v4.Purchase;

import java.util.List;

public class PurchaseAdapter extends ArrayAdapter<Purchase> {

	private final Context context;

	public PurchaseAdapter(Context context, int resource, List<Purchase> objects) {
		super(context, resource, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Purchase purchase = getItem(position);

		ViewHolder viewHolder;

		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.item_purchase, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.item_purchase_title);
			viewHolder.description = (TextView) view.findViewById(R.id.item_purchase_description);
			viewHolder.status = (TextView) view.findViewById(R.id.item_purchase_status);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.title.setText(purchase.getTitle());
		viewHolder.description.setText(purchase.getDescription());
		// A product counts as acquired when the purchase itself is acquired, or when premium is
		// active and the product is not the subscription. So with premium on, the subscription
		// still shows its price unless it was bought.
		if ((MedicineApp.getBilling().isPremium() &&
				!"com.drabefen.medicinechest.synchronization_0".equals(purchase.getProductId())) ||
				purchase.isAcquired()) {
			viewHolder.status.setText(context.getString(R.string.item_purchase_status_acquired));
		} else {
			String price = purchase.getPrice();
			// The subscription's price is wrapped in the subscription price resource; other prices
			// are shown as returned.
			if ("com.drabefen.medicinechest.synchronization_0".equals(purchase.getProductId())) {
				price = context.getString(R.string.item_purchase_subscription_price, price);
			}
			viewHolder.status.setText(price);
		}

		return view;
	}

	private static class ViewHolder {
		TextView title;
		TextView description;
		TextView status;
	}
}
