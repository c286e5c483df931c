package com.sollaren.mcometmanager.components;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sollaren.mcometmanager.interfaces.OnPageSelectedListener;

import java.util.ArrayList;

/**
 * Pages the tabs' fragments in the pager. The TabLayout, set up with the pager, shows the titles,
 * and every page change is handed on to the activity's OnPageSelectedListener.
 */
public class CustomTabsAdapter extends FragmentPagerAdapter
{
	private final FragmentActivity activity;
	private final CustomViewPager viewPager;
	private final ArrayList<String> titles = new ArrayList<>();
	private final ArrayList<Class<?>> classes = new ArrayList<>();
	private final ArrayList<Bundle> args = new ArrayList<>();

	public CustomTabsAdapter(FragmentActivity activity, TabLayout tabLayout, CustomViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.viewPager = pager;
		final OnPageSelectedListener listener = (OnPageSelectedListener) activity;
		pager.setAdapter(this);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				listener.onPageSelected(position);
			}
		});
	}

	public void addTab(String title, Class<?> fragmentClass, Bundle fragmentArgs)
	{
		titles.add(title);
		classes.add(fragmentClass);
		args.add(fragmentArgs);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return classes.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		return Fragment.instantiate(activity, classes.get(position).getName(), args.get(position));
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return titles.get(position);
	}

	/**
	 * Moves the pager to the page; the change reaches the listener through the pager.
	 */
	public void onPageSelected(int position)
	{
		viewPager.setCurrentItem(position);
	}

	public int getPageIndex()
	{
		return viewPager.getCurrentItem();
	}
}
