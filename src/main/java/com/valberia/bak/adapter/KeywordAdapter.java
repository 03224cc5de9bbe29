/*
 * Shows a list of strings, one item_keyword row each, from the list passed to setKeywords; until
 * that call there are no rows.
 */
package com.valberia.bak.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valberia.bak.R;

import java.util.List;

/**
 * Rows of the search box's list: the suggestions for the typed text, or the saved keywords.
 */
public class KeywordAdapter extends BaseAdapter {
	private Context context;
	private List<String> keywords = null;

	public KeywordAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
	 */
	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list, before setKeywords, counts as zero rows.
		return keywords == null ? 0 : keywords.size();
	}

	@Override
	public Object getItem(int position) {
		return keywords.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, because plain strings carry none.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused when offered, but the text view is looked up on every bind because there
		// is no holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_keyword, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tvKeyword)).setText(keywords.get(position));
		return convertView;
	}
}
