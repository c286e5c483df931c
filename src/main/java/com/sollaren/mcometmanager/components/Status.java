/*
 * Plain holder pairing a numeric status id with its display name; both are filled through setters
 * after the default constructor.
 */
package com.sollaren.mcometmanager.components;

/**
 * A timekeeping status as the server names it.
 */
public class Status
{
	private int statusId;
	private String statusName;

	public int getStatusId()
	{
		return statusId;
	}

	public void setStatusId(int statusId)
	{
		this.statusId = statusId;
	}

	public String getStatusName()
	{
		return statusName;
	}

	public void setStatusName(String statusName)
	{
		this.statusName = statusName;
	}
}
