/*
 * Wraps one inflated list row and finds each child view lazily by id on first request, then keeps
 * it, so binding a recycled row again skips the view lookups. The three text views are looked up
 * inside the description layout rather than from the whole row.
 */
package com.zalvanor.android.view.loadlilst;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.R;

public class ViewCache {
	/**
	 * Root of the row; every lookup starts here.
	 */
	private View baseView;
	private RelativeLayout bookcover ;
	private LinearLayout bookdescri ;
	private ImageView imageView;
	private TextView nameView;
	private TextView authorView;
	private TextView publisherView;

	public ViewCache(View baseView) {
		this.baseView = baseView;
	}
	
	public RelativeLayout getRelLayout() {
		if (bookcover == null) {
			bookcover = (RelativeLayout) baseView
					.findViewById(R.id.item_book_layout);
		}
		return bookcover;
	}
	
	public LinearLayout getLineLayout() {
		if (bookdescri == null) {
			bookdescri = (LinearLayout) baseView
					.findViewById(R.id.item_book_descriplayout);
		}
		return bookdescri;
	}

	public ImageView getimageView() {
		if (imageView == null) {
			imageView = (ImageView) baseView.findViewById(R.id.item_book_pic);
		}
		return imageView;
	}

	public TextView getnameView() {
		if (nameView == null) {
			// The search is narrowed to the description layout first, then to the name view within
			// it.
			nameView = (TextView) baseView.findViewById(R.id.item_book_descriplayout).
					findViewById(R.id.item_book_name);
		}
		return nameView;
	}

	public TextView getauthorView() {
		if (authorView == null) {
			authorView = (TextView)baseView.findViewById(R.id.item_book_descriplayout).
					findViewById(R.id.item_book_author);
		}
		return authorView;
	}

	public TextView getpublisherView() {
		if (publisherView == null) {
			publisherView = (TextView) baseView.findViewById(R.id.item_book_descriplayout).
					findViewById(R.id.item_book_publisher);
		}
		return publisherView;
	}
}
