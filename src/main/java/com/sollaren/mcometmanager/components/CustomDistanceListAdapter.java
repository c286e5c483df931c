/*
 * Binds a list of distance-and-User pairs to rows that show a heading arrow, movement state,
 * distance, timekeeping status and address for each user. Each entry's key is read as meters and
 * shown as kilometers or miles, depending on the units setting in SetupTable. Rows are recycled
 * through ViewHolder, so every shown field is rewritten on each bind. Tapping a row's position
 * area sends that row's list position to the hosting context, which must implement
 * OnDirectionArrowSelectedListener. Status names come from the statuses list passed in.
 */
package com.sollaren.mcometmanager.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.interfaces.OnDirectionArrowSelectedListener;
import com.sollaren.mcometmanager.utilities.Utilities;

import java.util.ArrayList;
import java.util.Map;

/**
 * The view consists of an arrow that displays the direction the user's vehicle is traveling,
 * the user's position status,
 * the distance to the user,
 * the user's last known timekeeping status,
 * the user name, landmark and address.
 * 
 * When the arrow is clicked the location of that user is shown.
 *
 */
public class CustomDistanceListAdapter extends ArrayAdapter<Map.Entry<Integer, User>>
{
	private Context context;
	/**
	 * getStatusString searches this list in order to turn a timekeeping status id into its display
	 * name.
	 */
	private ArrayList<Status> statuses;
	private OnDirectionArrowSelectedListener directionArrowCallback;
	private ArrayList<Map.Entry<Integer, User>> distanceMapList;
	
	private View.OnClickListener arrowClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag is the row position that getView stores on each bind, so a recycled view
			// reports the row it currently shows.
			int position = (Integer) v.getTag();
			directionArrowCallback.onDirectionArrowSelected(position);
		}
	};
	
	public CustomDistanceListAdapter(Context context, int resourceId, ArrayList<Map.Entry<Integer, User>> distanceMapList, ArrayList<Status> statuses)
	{
		super(context, resourceId, distanceMapList);
		this.context = context;
		this.distanceMapList = distanceMapList;
		this.statuses = statuses;
		
		// The context must implement OnDirectionArrowSelectedListener, or this cast throws
		// ClassCastException.
		directionArrowCallback = (OnDirectionArrowSelectedListener) context;
	}
	
	@Override
	public int getCount()
	{
		// The count and the items come straight from distanceMapList, the same list given to the
		// super constructor.
		return distanceMapList.size();
	}
	
	@Override
	public Map.Entry<Integer, User> getItem(int position)
	{
		return distanceMapList.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Map.Entry<Integer, User> entry = getItem(position);
		User user = entry.getValue();
		
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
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
			holder.positionContainer.setOnClickListener(arrowClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Display arrow showing position status.
		int res = getDirectionalArrow(user.getHeading(), user.getPositionStatus());
		// A result of 0 means no image applies, and setting resource 0 clears any arrow left over
		// from a recycled row.
		if (res > 0) {
			holder.arrow.setImageResource(res);
		} else {
			holder.arrow.setImageResource(0);
		}
		
		// Set onclick listener.
		holder.positionContainer.setOnClickListener(arrowClickListener);
		
		// Display position status (1: moving, 0: unknown)
		if (user.getPositionStatus() == 1) {
			// Speed is always labelled mph, while the distance below follows the units setting.
			int speed = user.getSpeed();
			holder.positionStatusTime.setText(String.valueOf(speed) + " mph");
		} else if (user.getPositionStatus() != 0 &&
				user.getPositionStatusDuration() > 0) {
			holder.positionStatusTime.setText(Utilities.getTimeStringMin(user.getPositionStatusDuration()));
		} else {
			// Cleared, so a recycled row doesn't keep another user's text
			holder.positionStatusTime.setText("");
		}
		
		// just put distance in as last update
		double meters = entry.getKey();
		// Rounds to one decimal by scaling by 10 before Math.round. For example, 12345 meters
		// gives 12.345 km, which scales to 123.45, rounds to 123 and shows as 12.3. The miles line
		// gives 12.345 × 0.621371 ≈ 7.67, which shows as 7.7.
		double dist = (double) Math.round((meters / 1000) * 10) / 10;
		double miles = (double) Math.round(((meters / 1000) * 0.621371) * 10) / 10;
		String distanceText = String.valueOf(dist) + " kilometers";
		// Only the value "i" selects miles; any other setting keeps kilometers.
		if (SetupTable.getInstance().getString("col_system_units").equals("i")) {
			distanceText = String.valueOf(miles) + " miles";
		}
		
		// The last-update field holds the distance here and is always drawn in black_80.
		holder.lastUpdate.setTextColor(context.getResources().getColor(R.color.black_80));
		holder.lastUpdate.setText(distanceText);
		
		
		// Timekeeping status (0: unknown, 1: clocked on, 2: clocked off)
		int statusId = user.getTimekeepingStatus();
		
		// Status 1 is shown in green, statuses above 2 in yellow and the others in black.
		if (statusId == 1) {
			holder.clockStatus.setTextColor(context.getResources().getColor(R.color.green));
			holder.clockTime.setTextColor(context.getResources().getColor(R.color.green));
		} else if (statusId > 2) {
			holder.clockStatus.setTextColor(context.getResources().getColor(R.color.yellow));
			holder.clockTime.setTextColor(context.getResources().getColor(R.color.yellow));
		} else {
			holder.clockStatus.setTextColor(context.getResources().getColor(R.color.black_100));
			holder.clockTime.setTextColor(context.getResources().getColor(R.color.black_100));
		}
		holder.clockStatus.setText(getStatusString(statusId));
		
		// For status 2 the time text keeps its old value, but the next block hides the field, so
		// the stale text is never seen.
		if (statusId != 2) {
			holder.clockTime.setText(Utilities.getTimeStringMin(user.getTimekeepingStatusDuration()));
		}
		
		if (statusId == 2
				|| statusId == 0)
		{
			holder.clockTime.setVisibility(View.GONE);
		} else {
			holder.clockTime.setVisibility(View.VISIBLE);
		}
		
		// Save the position val as a tag to retrieve later.
		holder.positionContainer.setTag(position);
		
		
		String title = user.getUserName();
		String street = user.getStreet();
		String city = user.getCity();
		String state = user.getState();
		int zip = user.getZip();
		
		
		holder.landmark.setText(user.getLandmark());
		holder.title.setText(title != null ? title : "");
		holder.street.setText(street != null ? street : "");
		// A null city or state is left out, and so is a zip of 0 or less. City C, state S and zip
		// 12345 give "C, S 12345", while a null city with zip 0 gives just "S".
		holder.cityState.setText((city != null ? city + ", " : "") + (state != null ? state : "") + (zip > 0 ? " " + String.valueOf(zip) : ""));
		
		
		return convertView;
	}
	
	private String getTimeString(long val)
	{
		int hours = (int) val / 3600;
		int minutes = (int) (val % 3600) / 60;
		
		String string = (hours > 0 ? String.valueOf(hours) + (hours > 1 ? "hrs" : "hr") + " " : "")+
				(minutes > 0 ? String.valueOf(minutes) + (minutes > 1 ? "mins" : "min") : "");
		
		return string;
	}
	
	/**
	 * Get the time status string representation.
	 * 
	 * @param clockStatus
	 * 
	 * @return	The string representation of the clock status.
	 */
	private String getStatusString(int clockStatus)
	{
		String statusString = "";
		// Returns the name of the first status whose id matches, or an empty string when none
		// does.
		for (Status status : statuses) {
			if (status.getStatusId() == clockStatus) {
				statusString = status.getStatusName();
				break;
			}
		}
		return statusString;
	}
	
	/*
	 * Position status: 1 moving, 2 stopped, 3 idle.
	 */
	private int getDirectionalArrow(int heading, int positionStatus)
	{
		if (positionStatus == 1) {
			
			// Headings fall into eight 45-degree bands centred on the compass points, with integer
			// bounds. For example, 22 is north, 23 and 45 are north-east, and 350 is north.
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
		} else if (positionStatus == 2) {
			return R.drawable.icon_stop;
		} else if (positionStatus == 3) {
			return R.drawable.icon_idle;
		}
		// Reached for statuses other than 1 to 3, and for a moving heading outside 0–359 such as
		// -5 or 360.
		return 0;
	}
	
	/**
	 * Caches each row's child views on the row's tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	public static class ViewHolder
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
		public RelativeLayout positionContainer;
	}
}
