package com.dorvorio.eatbyapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorvorio.eatbyapp.R;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.view.EatByItemView;

import java.util.List;

/**
 * Rows of the EatBy list, one EatByItemView per product.
 */
public class EatByProductsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Products> list;

	public EatByProductsAdapter(Context context, List<Products> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row is inflated anew for every position: the row views set their parts visible or
	 * invisible per product and do not undo that for the next one.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EatByItemView view = (EatByItemView) inflater.inflate(R.layout.eat_by_item_row, parent, false);
		view.setContents(list.get(position));
		return view;
	}
}
