/*
 * Adapts a list of group names and a map from each name to its User list into an expandable list.
 * A group or child position first picks a name from groups, and that name then picks the list in
 * groupCollections, so the caller must keep the two in step. Each child row shows a landmark, an
 * address, or a user number and name, chosen by the first value of that user's getGroups(). Group
 * headers appear only when there are several groups.
 */
package com.sollaren.mcometmanager.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollaren.mcometmanager.R;

import java.util.List;
import java.util.Map;

public class CustomClosestToListAdapter extends BaseExpandableListAdapter
{
	private Activity context;
	private Map<String, List<User>> groupCollections;
	private List<String> groups;
	
	public CustomClosestToListAdapter(Activity context, List<String> groups, Map<String, List<User>> groupCollections)
	{
		this.context = context;
		this.groupCollections = groupCollections;
		this.groups = groups;
	}
	
	public Object getChild(int groupPosition, int childPosition)
	{
		 // Throws if the group name has no list in groupCollections, so every name in groups needs
		 // a map entry; getChildrenCount relies on the same lookup.
		 return groupCollections.get(groups.get(groupPosition)).get(childPosition);
	}
	
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child ids are just positions, so the same id appears in every group.
		return childPosition;
	}
	
	public int getChildrenCount(int groupPosition)
	{
		return groupCollections.get(groups.get(groupPosition)).size();
	}
	
	public Object getGroup(int groupPosition)
	{
		 return groups.get(groupPosition);
	}
	
	public int getGroupCount()
	{
		 return groups.size();
	}
	
	public long getGroupId(int groupPosition)
	{
		 return groupPosition;
	}
	
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		User user = (User) getChild(groupPosition, childPosition);
		
		ChildViewHolder holder;
		
		if (convertView == null) {
			holder = new ChildViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.closest_to_child_item, null);
			holder.text = (TextView) convertView.findViewById(R.id.closest_to_child_text);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		// Only the first value of getGroups() picks the row format; for example, -2 with street S,
		// city C and state T gives "S C, T".
		int lookupMode = user.getGroups().get(0).intValue();
		
		// -2: address, -1: landmark, otherwise a user
		StringBuilder text = new StringBuilder();
		switch(lookupMode) {
		case -1:
			text.append(user.getLandmark());
			break;
		case -2:
			text.append(user.getStreet() + " ");
			text.append(user.getCity() + ", ");
			text.append(user.getState());
			break;
		default:
			text.append(user.getUserNum() + " - ");
			text.append(user.getUserName());
			break;
		}
		
		holder.text.setText(text.toString());
		
		return convertView;
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// With only one group, or an empty group, an empty FrameLayout takes the header's place,
		// so no title or count is shown.
		if (getChildrenCount(groupPosition) > 0 && getGroupCount() > 1) {
			String groupName = (String) getGroup(groupPosition);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new header is inflated on every call and convertView is ignored, so an empty
			// FrameLayout from the other branch is never reused as a header.
			convertView = inflater.inflate(R.layout.closest_to_group_item, null);
			
			((TextView) convertView.findViewById(R.id.closest_to_group_header_name)).setText(groupName);
			((TextView) convertView.findViewById(R.id.closest_to_group_header_count)).setText("(" + String.valueOf(getChildrenCount(groupPosition)) + ")");
			
			return convertView;
		} else {
			
			return new FrameLayout(context);
		}
	}
	
	public boolean hasStableIds()
	{
		 return true;
	}
	
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		 return true;
	}
	
	/*
	 * Childs view holder.
	 */
	public static class ChildViewHolder
	{
		public TextView text;
	}
}
