/*
 * Mutable carrier for one user's reported position, address, and two status-and-duration pairs,
 * with getters and setters only. Every field starts at its Java default (0, 0.0 or null), so a
 * value never set reads as zero or null rather than as absent. Unlike User, it carries no name,
 * number, type or groups, only what a tracking report changes.
 */
package com.sollaren.mcometmanager.components;

/**
 * One user's position and timekeeping from a tracking update, applied by UsersTable.trackingUpdates.
 */
public class TrackingUpdate
{
	/**
	 * Identifies which stored user the remaining fields belong to.
	 */
	private int userId;
	private long lastUpdate;
	/**
	 * Coordinates are doubles here, while User keeps lat and lon as Strings, so moving a value
	 * between the two classes needs a conversion.
	 */
	private double lat;
	private double lon;
	private int heading;
	private int speed;
	private String landmark;
	private String street;
	private String city;
	private String state;
	/**
	 * Held as an int, so a postal code's leading zeros are not kept, and a missing value reads as
	 * 0.
	 */
	private int zip;
	private long positionTimestamp;
	/**
	 * The position status and its duration travel as a pair, as do the timekeeping status and
	 * duration below; the two pairs are set independently.
	 */
	private int positionStatus;
	private long positionStatusDuration;
	private int timekeepingStatus;
	private long timekeepingStatusDuration;

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getLon()
	{
		return lon;
	}

	public void setLon(double lon)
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
}
