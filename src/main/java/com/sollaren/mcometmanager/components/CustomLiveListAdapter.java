/*
 * Feeds an expandable list in which each group name maps to a list of User rows. Each row shows a
 * heading arrow, movement state, the age of the last position fix, timekeeping status and address.
 * Group and child positions resolve through groups into groupCollections, and getGroupView and
 * getChildView recycle row views, rewriting every field on each bind. The age of a position is
 * measured against the device clock in seconds and coloured green, yellow or red. Taps on a row's
 * position area go to the hosting activity through OnDirectionArrowSelectedListener, and status
 * names come from statuses, which updateStatuses can replace.
 */
package com.sollaren.mcometmanager.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.interfaces.OnDirectionArrowSelectedListener;
import com.sollaren.mcometmanager.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The view consists of an arrow that displays the direction the user's vehicle is traveling,
 * the user's position status,
 * how long ago the user's last position was received,
 * the user's last known timekeeping status,
 * the user name, landmark and address.
 * 
 * When the arrow is clicked the location of that user is shown.
 *
 */
public class CustomLiveListAdapter extends BaseExpandableListAdapter
{
	private Activity context;
	/**
	 * updateStatuses replaces this list, and getStatusString reads it on every bind.
	 */
	private ArrayList<Status> statuses;
	private Map<String, List<User>> groupCollections;
	private List<String> groups;
	private OnDirectionArrowSelectedListener directionArrowCallback;
	
	private View.OnClickListener arrowClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int[] groupChildPosition = (int[]) v.getTag();
			// The tag holds {group, child} as set in getChildView; only the child index at [1] is
			// passed to the callback.
			directionArrowCallback.onDirectionArrowSelected(groupChildPosition[1]);
		}
	};
	
	public CustomLiveListAdapter(Activity context, List<String> groups, Map<String, List<User>> groupCollections, ArrayList<Status> statuses)
	{
		this.context = context;
		this.groupCollections = groupCollections;
		this.groups = groups;
		this.statuses = statuses;
		
		// The activity must implement OnDirectionArrowSelectedListener, or construction fails with
		// ClassCastException.
		directionArrowCallback = (OnDirectionArrowSelectedListener) context;
	}
	
	public Object getChild(int groupPosition, int childPosition)
	{
		 // Every name in groups must have a list in groupCollections, or this lookup and
		 // getChildrenCount throw.
		 return groupCollections.get(groups.get(groupPosition)).get(childPosition);
	}
	
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child ids are positions within the group, and group ids are group positions.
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
	
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final User user = (User) getChild(groupPosition, childPosition);
		
		ChildViewHolder holder;
		
		if (convertView == null) {
			holder = new ChildViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.live_view_child_item, null);
			holder.positionContainer = (RelativeLayout) convertView.findViewById(R.id.position_container);
			holder.arrow = (ImageView) convertView.findViewById(R.id.direction_arrow);
			holder.positionStatusTime = (TextView) convertView.findViewById(R.id.position_time);
			holder.lastUpdate = (TextView) convertView.findViewById(R.id.last_update);
			holder.clockStatus = (TextView) convertView.findViewById(R.id.clock_status);
			holder.clockTime = (TextView) convertView.findViewById(R.id.clock_time);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.landmark = (TextView) convertView.findViewById(R.id.landmark);
			holder.street = (TextView) convertView.findViewById(R.id.street);
			holder.cityState = (TextView) convertView.findViewById(R.id.city_state);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		// Display arrow showing position status
		int res = getDirectionalArrow(user.getHeading(), user.getPositionStatus());
		// A result of 0 from getDirectionalArrow clears the image, so a recycled row loses its old
		// arrow.
		if (res > 0) {
			holder.arrow.setImageResource(res);
		} else {
			holder.arrow.setImageResource(0);
		}
		
		// Set onclick listener
		holder.positionContainer.setOnClickListener(arrowClickListener);
		
		// Display position status (1: moving, 0: unknown)
		if (user.getPositionStatus() == 1) {
			int speed = user.getSpeed();
			holder.positionStatusTime.setText(String.valueOf(speed) + " mph");
		} else if (user.getPositionStatus() != 0) {
			// Any non-zero status other than 1 shows its duration, with no check that the duration
			// is positive.
			holder.positionStatusTime.setText(Utilities.getTimeStringMin(user.getPositionStatusDuration()));
		} else {
			holder.positionStatusTime.setText("");
		}
		
		// How long ago was the last position status update
		long posDate = user.getPositionTimestamp();
		// Position timestamps are in seconds, so the current time is converted from milliseconds
		// to seconds before taking the difference.
		long now = System.currentTimeMillis() / 1000;
		long diff = now - posDate;
		// Fixes under 5 minutes old are green, those under an hour are yellow, and older ones are
		// red; for example, a fix 400 seconds old is yellow.
		if (diff < 300) {
			holder.lastUpdate.setTextColor(context.getResources().getColor(R.color.green));
		} else if (diff < 3600) {
			holder.lastUpdate.setTextColor(context.getResources().getColor(R.color.yellow));
		} else {
			holder.lastUpdate.setTextColor(context.getResources().getColor(R.color.red));
		}
		// A timestamp of 0 or less shows no text, but its very large difference still sets the
		// colour to red.
		holder.lastUpdate.setText(posDate > 0 ? Utilities.getTimeStringSec(diff) + " " + context.getResources().getString(R.string.label_ago) : "");
		
		// Display clock status (0: unknown, 1: clocked on, 2: clocked off)
		int statusId = user.getTimekeepingStatus();
		
		// Status 1 is green, above 2 is yellow, and 2 and 0 are black, so a recycled row keeps no
		// other user's colour.
		if (statusId == 1) {
			holder.clockStatus.setTextColor(context.getResources().getColor(R.color.green));
			holder.clockTime.setTextColor(context.getResources().getColor(R.color.green));
		} else if (statusId == 2) {
			holder.clockStatus.setTextColor(context.getResources().getColor(R.color.black_100));
			holder.clockTime.setTextColor(context.getResources().getColor(R.color.black_100));
		} else if (statusId > 2) {
			holder.clockStatus.setTextColor(context.getResources().getColor(R.color.yellow));
			holder.clockTime.setTextColor(context.getResources().getColor(R.color.yellow));
		} else {
			holder.clockStatus.setTextColor(context.getResources().getColor(R.color.black_100));
			holder.clockTime.setTextColor(context.getResources().getColor(R.color.black_100));
		}
		holder.clockStatus.setText(getStatusString(statusId));
		// The time is set for every status, so a row that switches to a visible status never shows
		// an older value; statuses 0 and 2 then hide the field.
		holder.clockTime.setText(Utilities.getTimeStringMin(user.getTimekeepingStatusDuration()));
		
		if (statusId == 2
				|| statusId == 0)
		{
			holder.clockTime.setVisibility(View.GONE);
		} else {
			holder.clockTime.setVisibility(View.VISIBLE);
		}
		
		// Save the group and child position values as a tag to retrieve later
		holder.positionContainer.setTag(new int[]{groupPosition, childPosition});
		
		
		String title = user.getUserName();
		String street = user.getStreet();
		String city = user.getCity();
		String state = user.getState();
		int zip = user.getZip();
		
		
		holder.landmark.setText(user.getLandmark());
		holder.title.setText(title != null ? title : "");
		holder.street.setText(street != null ? street : "");
		// A null city or state is left out, and so is a zip of 0 or less. City C, state S and zip
		// 12345 give "C, S 12345", and a null city with zip 0 gives "S".
		holder.cityState.setText((city != null ? city + ", " : "") + (state != null ? state : "") + (zip > 0 ? " " + String.valueOf(zip) : ""));
		
		return convertView;
		
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		String groupName = (String) getGroup(groupPosition);
		
		// Headers are inflated against parent with attachToRoot false, so the layout params apply,
		// and convertView is reused when one is given.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.live_view_group_item, parent, false);
		}
		
		((TextView) convertView.findViewById(R.id.live_view_group_header_name)).setText(groupName);
		((TextView) convertView.findViewById(R.id.live_view_group_header_count)).setText("(" + String.valueOf(getChildrenCount(groupPosition)) + ")");
		
		return convertView;
	}
	
	/**
	 * Get the time status string representation
	 * @param clockStatus
	 * @return The string representation of the clock status
	 */
	public String getStatusString(int clockStatus) {
		String statusString = "";
		// Searches in order and returns the first matching status name, or an empty string when no
		// id matches or the list is empty.
		for (Status status : statuses) {
			if (status.getStatusId() == clockStatus) {
				statusString = status.getStatusName();
				break;
			}
		}
		return statusString;
	}
	
	
	public void updateStatuses(ArrayList<Status> statuses)
	{
		// Does not refresh the list; rows show the new names only when they are next bound.
		this.statuses = statuses;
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
	 * Use position status to determine arrow for the child view
	 * (1: moving, 2: stopped, 3: idle).
	 */
	private int getDirectionalArrow(int heading, int positionStatus)
	{
		switch (positionStatus) {
		case 1:
			// Eight 45-degree bands around the compass, with integer bounds: 0–22 and 338–359 are
			// north, 23–67 is north-east, and so on, so 90 gives east.
			if ((heading > 337 && heading < 360) || (heading > -1 && heading < 23)) {
				return R.drawable.icon_arrow_north;
			} else if (heading > 22 && heading < 68) {
				return R.drawable.icon_arrow_north_east;
			} else if (heading > 67 && heading < 113) {
				return R.drawable.icon_arrow_east;
			}else if (heading > 112 && heading < 158) {
				return R.drawable.icon_arrow_south_east;
			}else if (heading > 157 && heading < 203) {
				return R.drawable.icon_arrow_south;
			}else if (heading > 202 && heading < 248) {
				return R.drawable.icon_arrow_south_west;
			}else if (heading > 247 && heading < 293) {
				return R.drawable.icon_arrow_west;
			}else if (heading > 292 && heading < 338) {
				return R.drawable.icon_arrow_north_west;
			}
			// A moving heading outside 0–359, such as 360 or -1, falls through every band and gets
			// no arrow.
			return 0;
		case 2:
			return R.drawable.icon_stop;
		case 3:
			return R.drawable.icon_idle;
		default:
			// Status 0 and any unlisted value show no arrow.
			return 0;
		}
	}
	
	/*
	 * Childs View holder.
	 */
	public static class ChildViewHolder
	{
		public TextView positionStatusTime;
		public TextView lastUpdate;
		public TextView clockStatus;
		public TextView clockTime;
		public TextView title;
		public TextView landmark;
		public TextView street;
		public TextView cityState;
		public ImageView arrow;
		/**
		 * Also carries the row's {group, child} tag and its tap listener.
		 */
		public RelativeLayout positionContainer;
	}
}
