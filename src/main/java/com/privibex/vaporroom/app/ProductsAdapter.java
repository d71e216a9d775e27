/*
 * Lists products grouped under category header rows for a list view. The constructor splits the
 * item list into per-category lists and a category order. The position math is repeated in
 * getItemViewType, getCategory and getProduct. Each category takes one header row followed by its
 * products, so the row count is products plus categories. getView inflates either a header or a
 * product row and binds the product through a ProductHolder kept in the view's tag.
 */
package com.privibex.vaporroom.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductsAdapter extends BaseAdapter {
	final private int HEADER_TYPE = 0;
	final private int REGULAR_TYPE = 1;

	/**
	 * The category order is that of each category's last occurrence in items, and products within
	 * a category keep their order in items.
	 */
	private ArrayList<Product> items;
	private HashMap<String, ArrayList<Product>> productsByCategory;
	private ArrayList<String> categoryList;

	private Context c;
	private LayoutInflater inflater;
	private Drawable mEmpty;

	public ProductsAdapter(Context context, ArrayList<Product> items) {
		this.c = context;

		this.items = items;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mEmpty = c.getResources().getDrawable(R.drawable.empty);
		sortByCategory();
	}
	
	// cleanup references
	public void cleanup() {
		items = null;
		productsByCategory = null;
		categoryList = null;
		c = null;
		inflater = null;
	}

	private void sortByCategory() {
		productsByCategory = new HashMap<String, ArrayList<Product>>();
		categoryList = new ArrayList<String>();

		// Walks backwards and inserts at the front. For example, items A1, B1, A2 give categories
		// B then A, with A holding A1 then A2.
		for (int i = items.size() - 1; i >= 0; i--) {
			Product p = items.get(i);
			ArrayList<Product> productsOfCategory = productsByCategory.get(p.getCategory());
			if (productsOfCategory == null) {
				productsOfCategory = new ArrayList<Product>();
				categoryList.add(0, p.getCategory());
			}
			productsOfCategory.add(0, p);
			productsByCategory.put(p.getCategory(), productsOfCategory);
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int testPosition;
		int i;

		if (position == 0) {
			return HEADER_TYPE;
		}
		testPosition = 0;

		// Adds each category's header plus its products to find the next header position. With B
		// having one product and A two, the rows are 0 header B, 1 B1, 2 header A, 3 A1, 4 A2. The
		// last category needs no check, because nothing follows it.
		for (i = 0; i < categoryList.size() - 1; i++) {
			String category = categoryList.get(i);
			testPosition += productsByCategory.get(category).size() + 1;

			if (testPosition == position) {
				return HEADER_TYPE;
			}

			if (testPosition > position) {
				return REGULAR_TYPE;
			}
		}
		return REGULAR_TYPE;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected or clicked.
		return getItemViewType(position) != HEADER_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public int getCount() {
		return items.size() + categoryList.size();
	}

	public Object getItem(int position) {
		return getProduct(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private String getCategory(int position) {
		String category;

		// Position 0 is the first header; any other header at position p is the category after the
		// one whose rows end just before p.
		if (position == 0) {
			category = categoryList.get(0);
			return category;
		}
		int testPosition = 0;
		int i;
		for (i = 0; i < categoryList.size() - 1; i++) {
			category = categoryList.get(i);
			String nextCategory = categoryList.get(i + 1);
			testPosition += productsByCategory.get(category).size() + 1;

			if (testPosition == position) {
				return nextCategory;
			}

			if (testPosition > position) {
				break;
			}
		}

		return "";
	}

	public Product getProduct(int position) {
		int testPosition;
		int i;

		testPosition = 0;
		ArrayList<Product> p;
		// Checks each category except the last, whose rows are handled after the loop. Position 3
		// in the example misses B's range (0, 2) and maps to A at index 3 - (2 + 1) = 0, giving
		// A1.
		for (i = 0; i < categoryList.size() - 1; i++) {
			String category = categoryList.get(i);
			p = productsByCategory.get(category);
			// start is the header row, end is one past the last product row
			int start = testPosition;
			testPosition += 1 + p.size();
			int end = testPosition;

			if (position > start && position < end) {
				return p.get(position - (start + 1));
			}
		}

		// Otherwise the position falls in the last category.
		p = productsByCategory.get(categoryList.get(categoryList.size() - 1));
		// A position past the last product returns null.
		if (position - (testPosition + 1) < p.size()) {
			return p.get(position - (testPosition + 1));
		}

		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final int type = getItemViewType(position);

		if (v == null) {
			// Header and product rows use separate layouts, so a recycled view is only handed back
			// for a row of the same type.
			if (type == REGULAR_TYPE) {
				v = inflater.inflate(R.layout.product_row, null);
			} else {
				v = inflater.inflate(R.layout.section_header, null);
			}
		}

		if (type == HEADER_TYPE) {
			String category = getCategory(position);
			TextView header = (TextView) v.findViewById(R.id.section_header_label);
			header.setText(category);
		} else {
			ProductHolder holder = (ProductHolder) v.getTag();
			if (holder == null) {
				holder = new ProductHolder(v, mEmpty);
			} else
			// A holder that is still fetching its image gets a fresh row, so
			// the pending image does not land on a recycled view.
			if (holder != null && holder.IsFetching()) {
				v = inflater.inflate(R.layout.product_row, null);
				holder = new ProductHolder(v, mEmpty);
			}
			Product product;
			product = this.getProduct(position);
			product.bindView(holder);
			// The holder is stored on the view so that the next recycling of this view finds it
			// and can check whether it is still fetching.
			v.setTag(holder);
		}

		return v;
	}
}
