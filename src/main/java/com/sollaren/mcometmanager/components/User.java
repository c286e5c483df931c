/*
 * Mutable record of one user: identity, last reported position and address, position and
 * timekeeping statuses with durations, a recent-activity JSON array with its timestamp, and group
 * ids. Parcelling is a fixed-order round trip: writeToParcel writes the fields in sequence, the
 * Parcel constructor reads them back in that same sequence, and CREATOR is the entry point Android
 * uses to rebuild single instances and arrays.
 */
package com.sollaren.mcometmanager.components;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A tracked user (or a landmark or address, by its groups) as stored in UsersTable. Parcelable so
 * that the selected user survives the activity being recreated.
 */
public class User implements Parcelable
{
	private int userId;
	private String userNum;
	private int type;
	private String userName;
	private long lastUpdate;
	private String ptn;
	/**
	 * Latitude and longitude are kept as Strings, unlike the numeric heading and speed.
	 */
	private String lat;
	private String lon;
	private int heading;
	private int speed;
	private long positionTimestamp;
	private int positionStatus;
	private long positionStatusDuration;
	private String landmark;
	private String street;
	private String city;
	private String state;
	private int zip;
	private int timekeepingStatus;
	private long timekeepingStatusDuration;
	private long recentActivityTimestamp;
	/**
	 * JSONArray cannot be written to a Parcel directly, so it crosses as its JSON text.
	 */
	private JSONArray recentActivity;
	/**
	 * Initialised here and replaced only through setGroups, which turns null into an empty list,
	 * so groups is never null.
	 */
	private ArrayList<Long> groups = new ArrayList<>();

	public User()
	{
	}

	/**
	 * Each read must match writeToParcel's order and type exactly; inserting or reordering a field
	 * on one side only shifts every later read onto the wrong bytes.
	 */
	protected User(Parcel in)
	{
		userId = in.readInt();
		userNum = in.readString();
		type = in.readInt();
		userName = in.readString();
		lastUpdate = in.readLong();
		ptn = in.readString();
		lat = in.readString();
		lon = in.readString();
		heading = in.readInt();
		speed = in.readInt();
		positionTimestamp = in.readLong();
		positionStatus = in.readInt();
		positionStatusDuration = in.readLong();
		landmark = in.readString();
		street = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readInt();
		timekeepingStatus = in.readInt();
		timekeepingStatusDuration = in.readLong();
		recentActivityTimestamp = in.readLong();
		// A null written for recentActivity comes back as null, and text that fails to parse also
		// gives null rather than an exception.
		String activity = in.readString();
		try {
			recentActivity = activity == null ? null : new JSONArray(activity);
		} catch (JSONException e) {
			recentActivity = null;
		}
		// writeToParcel always writes an array, possibly of length 0, so this loop runs zero or
		// more times and adds to the list created at the field.
		long[] groupIds = in.createLongArray();
		for (long groupId : groupIds) {
			groups.add(groupId);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(userId);
		out.writeString(userNum);
		out.writeInt(type);
		out.writeString(userName);
		out.writeLong(lastUpdate);
		out.writeString(ptn);
		out.writeString(lat);
		out.writeString(lon);
		out.writeInt(heading);
		out.writeInt(speed);
		out.writeLong(positionTimestamp);
		out.writeInt(positionStatus);
		out.writeLong(positionStatusDuration);
		out.writeString(landmark);
		out.writeString(street);
		out.writeString(city);
		out.writeString(state);
		out.writeInt(zip);
		out.writeInt(timekeepingStatus);
		out.writeLong(timekeepingStatusDuration);
		out.writeLong(recentActivityTimestamp);
		out.writeString(recentActivity == null ? null : recentActivity.toString());
		// Boxed Longs are copied into a primitive array for writeLongArray; every entry is
		// unboxed, so groups must not hold a null.
		long[] groupIds = new long[groups.size()];
		for (int i = 0; i < groupIds.length; i++) {
			groupIds[i] = groups.get(i);
		}
		out.writeLongArray(groupIds);
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Parcelable requires a public static field named CREATOR; Android uses it to rebuild a User
	 * from a Parcel.
	 */
	public static final Creator<User> CREATOR = new Creator<User>()
	{
		@Override
		public User createFromParcel(Parcel in)
		{
			return new User(in);
		}

		@Override
		public User[] newArray(int size)
		{
			return new User[size];
		}
	};

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public String getUserNum()
	{
		return userNum;
	}

	public void setUserNum(String userNum)
	{
		this.userNum = userNum;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	public String getPtn()
	{
		return ptn;
	}

	public void setPtn(String ptn)
	{
		this.ptn = ptn;
	}

	public String getLat()
	{
		return lat;
	}

	public void setLat(String lat)
	{
		this.lat = lat;
	}

	public String getLon()
	{
		return lon;
	}

	public void setLon(String lon)
	{
		this.lon = lon;
	}

	public int getHeading()
	{
		return heading;
	}

	public void setHeading(int heading)
	{
		this.heading = heading;
	}

	public int getSpeed()
	{
		return speed;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public long getPositionTimestamp()
	{
		return positionTimestamp;
	}

	public void setPositionTimestamp(long positionTimestamp)
	{
		this.positionTimestamp = positionTimestamp;
	}

	public int getPositionStatus()
	{
		return positionStatus;
	}

	public void setPositionStatus(int positionStatus)
	{
		this.positionStatus = positionStatus;
	}

	public long getPositionStatusDuration()
	{
		return positionStatusDuration;
	}

	public void setPositionStatusDuration(long positionStatusDuration)
	{
		this.positionStatusDuration = positionStatusDuration;
	}

	public String getLandmark()
	{
		return landmark;
	}

	public void setLandmark(String landmark)
	{
		this.landmark = landmark;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public int getZip()
	{
		return zip;
	}

	public void setZip(int zip)
	{
		this.zip = zip;
	}

	public int getTimekeepingStatus()
	{
		return timekeepingStatus;
	}

	public void setTimekeepingStatus(int timekeepingStatus)
	{
		this.timekeepingStatus = timekeepingStatus;
	}

	public long getTimekeepingStatusDuration()
	{
		return timekeepingStatusDuration;
	}

	public void setTimekeepingStatusDuration(long timekeepingStatusDuration)
	{
		this.timekeepingStatusDuration = timekeepingStatusDuration;
	}

	public long getRecentActivityTimestamp()
	{
		return recentActivityTimestamp;
	}

	public void setRecentActivityTimestamp(long recentActivityTimestamp)
	{
		this.recentActivityTimestamp = recentActivityTimestamp;
	}

	public JSONArray getRecentActivity()
	{
		return recentActivity;
	}

	/**
	 * May be null; writeToParcel and the Parcel constructor carry null through unchanged.
	 */
	public void setRecentActivity(JSONArray recentActivity)
	{
		this.recentActivity = recentActivity;
	}

	/**
	 * Never null: a user without groups has an empty list.
	 */
	public ArrayList<Long> getGroups()
	{
		// Returns the live list, so a caller's changes alter this user's groups.
		return groups;
	}

	public void setGroups(ArrayList<Long> groups)
	{
		// A non-null list is stored as given, not copied, so later changes made through the
		// caller's reference show here too.
		this.groups = groups == null ? new ArrayList<Long>() : groups;
	}
}
