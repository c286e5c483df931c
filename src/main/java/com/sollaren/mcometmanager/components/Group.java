package com.sollaren.mcometmanager.components;

/**
 * A group of users; negative ids are the closest-to groups (-1 landmarks, -2 addresses).
 */
public class Group
{
	public long groupId;
	public String groupName;

	public long getGroupId()
	{
		return groupId;
	}

	public void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
}
