package kr.co.lanvivia.zultalks.market.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import kr.co.lanvivia.zultalks.market.model.MarketList;

// SKELETON (issue 7 fills it)
public class MarketAdapter extends BaseAdapter {
	public MarketAdapter(Context context, MarketList items) { }
	public MarketList getItems() { return null; }
	public int getNextOffset() { return 0; }
	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
