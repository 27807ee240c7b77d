/*
 * Supplies an expandable list with two fixed groups of score records: group 0 holds local scores
 * and group 1 the top scores. The constructor copies both arrays (turning null into empty ones)
 * and the fields are never reassigned, so the content is fixed for the adapter's lifetime,
 * observers are not tracked, and showing new scores takes a new adapter. getGroupView and
 * getChildView choose a layout per group and reuse a recycled view only when its id matches that
 * layout.
 */
package com.talleto.bubblewrapgame.topscore;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talleto.bubblewrapgame.R;
import com.talleto.scoreboard.APIRecord;
import com.talleto.scoreboard.Country;

public class TopscoreAdapter implements ExpandableListAdapter {

	private Context context;
	private APIRecord[] localScore;
	private APIRecord[] topScores;
	
	/**
	 * Cloning keeps later changes to the caller's arrays out of the list; only the arrays are
	 * copied, and the records themselves are shared.
	 */
	public TopscoreAdapter(Context context, APIRecord[] localScore, APIRecord[] topScores){
		this.context = context;
		if(localScore!=null){
			this.localScore = localScore.clone();
		}else{
			this.localScore = new APIRecord[0];
		}
		if(topScores!=null){
			this.topScores = topScores.clone();
		}else{
			this.topScores = new APIRecord[0];
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public APIRecord getChild(int groupPosition, int childPosition) {
		// Group positions other than 0 and 1 return null; a child position outside the group's
		// array throws.
		APIRecord ret = null;
		switch(groupPosition){
		case 0:
			ret = localScore[childPosition];
			break;
		case 1:
			ret = topScores[childPosition];
			break;
		}
		return ret;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every id method returns 0, and hasStableIds reports false, so the list can't use ids to
		// tell rows apart.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TableLayout ret = null;
		APIRecord record;
		String country;
		switch(groupPosition){
		case 0:
			// Local rows show a 1-based place derived from childPosition (child 0 shows "1", child
			// 4 shows "5"), followed by the name and score text.
			record = localScore[childPosition];
			// A recycled row whose id isn't the local item's, such as a top-score row, is inflated
			// fresh because its child views differ.
			if(convertView==null || convertView.getId()!=R.id.local_topscore_item){
				ret = (TableLayout)View.inflate(context, R.layout.local_topscore_item, null);
			}else{
				ret = (TableLayout)convertView;
			}
			((TextView)ret.findViewById(R.id.local_name)).setText(record.displayName);
			((TextView)ret.findViewById(R.id.local_place)).setText((childPosition+1)+"");
			((TextView)ret.findViewById(R.id.local_score)).setText(record.score);
			break;
		case 1:
			record = topScores[childPosition];
			if(convertView==null || convertView.getId()!=R.id.topscore_item){
				ret = (TableLayout)View.inflate(context, R.layout.topscore_item, null);
			}else{
				ret = (TableLayout)convertView;
			}
			// The code is upper-cased before the lookup in Country.codesAlpha2, so "fi" and "FI"
			// find the same entry; a code with no entry shows an empty country name, while the raw
			// code still fills its own column.
			country = Country.codesAlpha2.get(record.country.toUpperCase());
			if(country==null){
				country = "";
			}
			((TextView)ret.findViewById(R.id.topscore_name)).setText(record.displayName);
			((TextView)ret.findViewById(R.id.topscore_country)).setText(record.country);
			((TextView)ret.findViewById(R.id.topscore_country_name)).setText(country);
			((TextView)ret.findViewById(R.id.topscore_score)).setText(record.score);
			break;
		}
		return ret;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int ret = -1;
		switch(groupPosition){
		case 0:
			ret = localScore.length;
			break;
		case 1:
			ret = topScores.length;
			break;
		}
		return ret;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public APIRecord[] getGroup(int groupPosition) {
		APIRecord[] ret = null;
		switch(groupPosition){
		case 0:
			// Returns a copy so callers can't alter the arrays the rows are drawn from.
			ret = localScore.clone();
			break;
		case 1:
			ret = topScores.clone();
			break;
		}
		return ret;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Group headers carry no record data; only the layout for each group is chosen here.
		View ret = convertView;
		switch(groupPosition){
		case 0:
			if(convertView==null || convertView.getId()!=R.id.local_topscore_group){
				ret = View.inflate(context, R.layout.local_topscore_group, null);
			}else{
				ret = convertView;
			}
			break;
		case 1:
			if(convertView==null || convertView.getId()!=R.id.topscore_group){
				ret = View.inflate(context, R.layout.topscore_group, null);
			}else{
				ret = convertView;
			}
			break;
		}
		return ret;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Because the constructor replaces null with empty arrays, this is true only when both
		// groups have no records.
		return !((localScore!=null && localScore.length>0) || (topScores!=null && topScores.length>0));
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

}
