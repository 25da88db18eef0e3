/*
 * Hosts three tabbed BrowseFragment pages in the action bar and switches between them with fade
 * animations. onCreate builds one fragment per tab title. The tab listener then maps each tab's
 * position to the fragment at the same list index: a fragment is added on its first display and is
 * shown or hidden after that. Each switch commits its own transaction and ignores the one passed
 * to the listener.
 */
package com.jv.minimalreader.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jv.minimalreader.R;
import com.jv.minimalreader.app.browse.BrowseFragment;
import com.jv.minimalreader.app.style.StyleUtils;

import java.util.ArrayList;

public class MainWidgetSetupActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener
{
	private static final String TAG = "MainWidgetSetupActivity";
	private Context mContext = this;
	/**
	 * Index i holds the page for tab i; the list is filled once in onCreate and never resized.
	 */
	private ArrayList<SherlockFragment> mFragmentList;
	private String[] TAB_TITLES = { "添加", "设置", "显示" };
	private TextView mSelected;

	public void onCreate(Bundle savedInstanceState)
	{
		// The header drawable is chosen by StyleUtils for this context and is applied to the
		// action bar before super.onCreate runs.
		getSherlock().getActionBar().setBackgroundDrawable(
				getResources().getDrawable(StyleUtils.setHeader(mContext)));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainwidget_host);

		mFragmentList = new ArrayList<SherlockFragment>();
		// All three pages are created with the same arguments. Their order must match TAB_TITLES,
		// because tab position is used directly as the list index.
		mFragmentList.add(BrowseFragment.newInstance(this, 0));
		mFragmentList.add(BrowseFragment.newInstance(this, 0));
		mFragmentList.add(BrowseFragment.newInstance(this, 0));

		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < TAB_TITLES.length; i++)
		{
			ActionBar.Tab tab = getSupportActionBar().newTab();
			tab.setText(TAB_TITLES[i]);
			tab.setTabListener(this);
			getSupportActionBar().addTab(tab);
		}
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Reselecting the current tab changes nothing, so its fragment stays shown.
		Log.v(TAG, "onTabReselected");
		return;
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		Log.v(TAG, "onTabSelected\t\tStart");
		doShowFragment(tab.getPosition());
		Log.v(TAG, "onTabSelected\t\tSuccess");
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		Log.v(TAG, "onTabUnselected\t\tStart");
		doHideFragment(tab.getPosition());
		Log.v(TAG, "onTabUnselected\t\tSuccess");
	}

	protected void doShowFragment(int index)
	{
		Log.v(TAG, "doShowFragment\t\tStart");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The animations apply to the operations added after them.
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// A fragment is added to the screen the first time its tab is shown.
		if (mFragmentList.get(index).isAdded()) ft.show(mFragmentList.get(index));
		else ft.add(R.id.mainwidget_host, mFragmentList.get(index));
		ft.commit();
		((BrowseFragment) mFragmentList.get(index)).refreshUnreadCounts();
		Log.v(TAG, "doShowFragment\t\tSuccess");
	}

	protected void doHideFragment(int index)
	{
		Log.v(TAG, "doHideFragment\t\tStart");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// Hiding leaves the fragment added, so its next selection takes the show branch instead of
		// adding it again.
		ft.hide(mFragmentList.get(index));
		ft.commit();
		Log.v(TAG, "doHideFragment\t\tSuccess");
	}

}
