package com.jv.minimalreader.app.browse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jv.minimalreader.Constants;
import com.jv.minimalreader.R;
import com.jv.minimalreader.app.source.SourceActivity;
import com.jv.minimalreader.app.style.StyleUtils;

import java.util.ArrayList;

/**
 * The Browse page: labels as groups and their feeds as children, each with its unread count when
 * one was counted (not -1) and each feed in its colour. A tap on a label's or a feed's name lists
 * its items in SourceActivity.
 */
public class BrowseListAdapter extends BaseExpandableListAdapter {
	private final Context mContext;
	private final SharedPreferences prefs;
	private ArrayList<Label> labelList;

	public BrowseListAdapter(Context context, ArrayList<Label> labelList) {
		mContext = context;
		prefs = context.getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		this.labelList = labelList;
	}

	public void setLabelList(ArrayList<Label> labelList) {
		this.labelList = labelList;
	}

	@Override
	public int getGroupCount() {
		return labelList == null ? 0 : labelList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).getFeedList().size();
	}

	@Override
	public Label getGroup(int groupPosition) {
		return labelList.get(groupPosition);
	}

	@Override
	public Feed getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getFeedList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.browse_group, parent, false);
		}
		final Label label = getGroup(groupPosition);
		TextView name = (TextView) convertView.findViewById(R.id.labelName);
		name.setText(label.getName().replace(Constants.SOURCE_LABEL, ""));
		countText((TextView) convertView.findViewById(R.id.labelCount), label.getCount());
		// The catch-all group of unlabelled feeds is counted as -1 and is no source of its own.
		name.setOnClickListener(label.getCount() < 0 ? null : openSource(label.getName()));
		name.setClickable(label.getCount() >= 0);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.browse_child, parent, false);
		}
		Feed feed = getChild(groupPosition, childPosition);
		String name = (feed.getName() == null || feed.getName().equals("")) ? feed.getUrl() : feed.getName();
		((TextView) convertView.findViewById(R.id.feedName)).setText(name);
		countText((TextView) convertView.findViewById(R.id.feedCount), feed.getUnreadCount());
		int[] colors = StyleUtils.getGlowDrawable(mContext);
		convertView.findViewById(R.id.feedColor).setBackgroundColor(colors[StyleUtils.getColorForFeed(prefs, feed.getUrl()) % colors.length]);
		convertView.setOnClickListener(openSource(name));
		return convertView;
	}

	private static void countText(TextView view, int count) {
		view.setText(count < 0 ? "" : String.valueOf(count));
	}

	private OnClickListener openSource(final String source) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SourceActivity.class);
				intent.putExtra(Constants.EXTRA_SOURCE, source);
				mContext.startActivity(intent);
			}
		};
	}
}
