/*
 * Shows users grouped under headers in one ExpandableListView that swaps between two adapters: a
 * live list built from groups with non-negative ids and a "closest to" list built from groups with
 * negative ids. onViewCreated creates empty containers and defaults, then onActivityCreated fills
 * them (copy users, split groups, build both name-to-users collections) and creates the adapters.
 * Searching narrows a working copy of the activity's users, and updateList rebuilds both
 * collections from that copy and notifies both adapters. Clicks and header expand/collapse go to
 * the hosting activity through four listener interfaces; expanding a live group also sends that
 * group's users through updateMap.
 */
package com.sollaren.mcometmanager.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.components.CustomClosestToListAdapter;
import com.sollaren.mcometmanager.components.CustomLiveListAdapter;
import com.sollaren.mcometmanager.components.Group;
import com.sollaren.mcometmanager.components.Status;
import com.sollaren.mcometmanager.components.User;
import com.sollaren.mcometmanager.database.GroupsTable;
import com.sollaren.mcometmanager.interfaces.OnClosestToListItemSelectedListener;
import com.sollaren.mcometmanager.interfaces.OnListHeaderContractListener;
import com.sollaren.mcometmanager.interfaces.OnListHeaderExpandListener;
import com.sollaren.mcometmanager.interfaces.OnLiveListItemSelectedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ListViewFragment extends Fragment implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

	private OnListHeaderExpandListener	listHeaderExpandCallback;
	private OnListHeaderContractListener	listHeaderContractCallback;
	private OnLiveListItemSelectedListener
			liveListItemSelectedCallback;
	private OnClosestToListItemSelectedListener
			closestToListItemSelectedCallback;
	private ExpandableListView	expListView;
	private CustomLiveListAdapter	expLiveListAdapter;
	private CustomClosestToListAdapter	expClosestToListAdapter;
	private List<String> liveGroupNameList;
	private List<String> closestToGroupNameList;
	private Map<String, List<User>> liveGroupCollection;
	private Map<String, List<User>> closestToGroupCollection;
	private Vector<Group> liveGroups;
	private Vector<Group> closestToGroups;
	/**
	 * Position of the tracked expanded group in the current list, or -1 for none; updateMap uses
	 * it as an index into the matching name list.
	 */
	private int	expandedGroup;
	private boolean live;
	private FrameLayout myLocationLayout;
	private ArrayList<Status> statuses;
	private ArrayList<User> filteredUsers;
	/**
	 * Length of the last query filterUsers applied, compared with the next query to decide whether
	 * filteredUsers must be recopied before filtering.
	 */
	private int	previousSearchStringLength;

	private void updateStatuses() {
		statuses = ((MainActivity)getActivity()).getStatuses();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast throws ClassCastException unless the host activity implements all four
		// interfaces.
		listHeaderExpandCallback = (OnListHeaderExpandListener)activity;
		listHeaderContractCallback = (OnListHeaderContractListener)activity;
		liveListItemSelectedCallback = (OnLiveListItemSelectedListener)activity;
		closestToListItemSelectedCallback = (OnClosestToListItemSelectedListener)activity;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("expandedGroup", expandedGroup);
		savedInstanceState.putInt("previousSearchStringLength", previousSearchStringLength);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: the collection builders read filteredUsers and index the name lists in
		// step with the group vectors, so users and groups must be loaded first.
		copyUsers();

		updateGroups();

		updateLiveGroupCollection();
		updateClosestToGroupCollection();

		updateStatuses();

		expLiveListAdapter = new CustomLiveListAdapter(getActivity(), liveGroupNameList, liveGroupCollection, statuses);
		expClosestToListAdapter = new CustomClosestToListAdapter(getActivity(), closestToGroupNameList, closestToGroupCollection);

		// Restored values overwrite the defaults that onViewCreated set just before.
		if(savedInstanceState != null)
		  {
			previousSearchStringLength = savedInstanceState.getInt("previousSearchStringLength", 0);
			expandedGroup = savedInstanceState.getInt("expandedGroup", -1);
		  }

		// The live adapter goes in first to match live being true by default.
		expListView.setAdapter(expLiveListAdapter);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		liveGroups = new Vector<Group>();
		liveGroupNameList = new ArrayList<String>();

		closestToGroups = new Vector<Group>();
		closestToGroupNameList = new ArrayList<String>();

		liveGroupCollection = new LinkedHashMap<String, List<User>>();
		closestToGroupCollection = new LinkedHashMap<String, List<User>>();

		myLocationLayout = (FrameLayout)view.findViewById(R.id.location_layout);

		expandedGroup = -1;
		previousSearchStringLength = 0;
		live = true;

		expListView = (ExpandableListView)view.findViewById(R.id.list_view);

		expListView.setOnChildClickListener(this);
		expListView.setOnGroupCollapseListener(this);
		expListView.setOnGroupExpandListener(this);
	}

	public void updateGroups() {
		// Clearing first keeps repeated calls from duplicating groups; index i in each vector
		// always matches index i in its name list.
		closestToGroups.removeAllElements();
		closestToGroupNameList.clear();

		liveGroups.removeAllElements();
		liveGroupNameList.clear();

		// Groups with negative ids belong to the "closest to" list
		for(Group group : GroupsTable.getInstance().getGroups())
		  {
			// Id 0 counts as live; for example ids -1 and 5 put the first group in the closest-to
			// list and the second in the live list.
			if(group.getGroupId() < 0)
			  {
				closestToGroups.addElement(group);
				closestToGroupNameList.add(group.groupName);
			  }
			else
			  {
				liveGroups.addElement(group);
				liveGroupNameList.add(group.groupName);
			  }
		  }
	}

	public void copyUsers() {
		// A new list, so removing entries during a search leaves the activity's own list
		// unchanged.
		filteredUsers = new ArrayList<User>(((MainActivity)getActivity()).getUsers());
	}

	private void updateLiveGroupCollection() {
		Group curGroup;
		User curUser;

		for(int i = 0; i < this.liveGroups.size(); i++)
			{
			curGroup = this.liveGroups.elementAt(i);
			Vector<User> groupUsers = new Vector<User>();

			for(int f = 0; f < this.filteredUsers.size(); f++)
				{
				curUser = this.filteredUsers.get(f);
				// A user belonging to several groups appears under each of them.
				if(curUser.getGroups().contains(curGroup.groupId))
					{
					groupUsers.addElement(curUser);
					}
				}
			this.liveGroupCollection.put(this.liveGroupNameList.get(i), groupUsers);
			}
	}

	private void updateClosestToGroupCollection() {
		Group curGroup;
		User curUser;

		for(int i = 0; i < this.closestToGroups.size(); i++)
			{
			curGroup = this.closestToGroups.elementAt(i);
			Vector<User> groupUsers = new Vector<User>();

			for(int f = 0; f < this.filteredUsers.size(); f++)
				{
				curUser = this.filteredUsers.get(f);
				if(curUser.getGroups().contains(curGroup.groupId))
					{
					// Inserting at the front reverses the order: users A, B, C in filteredUsers
					// come out as C, B, A.
					groupUsers.insertElementAt(curUser, 0);
					}
				}
			this.closestToGroupCollection.put(this.closestToGroupNameList.get(i), groupUsers);
			}
	}

	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
			int childPosition, long id) {

	  // The live flag picks the same adapter that switchList installed, so positions resolve
	  // against the list on screen; returning true marks the click handled.
	  if(live)
		  {
			User user = (User)expLiveListAdapter.getChild(groupPosition, childPosition);
			liveListItemSelectedCallback.onLiveListItemSelected(user, childPosition);
		  }
	  else
	  	{
		  User user = (User)expClosestToListAdapter.getChild(groupPosition, childPosition);
			closestToListItemSelectedCallback.onClosestToListItemSelected(user);
	  	}

		return true;
	}

	public void onGroupCollapse(int groupPosition) 
	{
		listHeaderContractCallback.onListHeaderContracted();
		
		// Collapsing a group other than the tracked one leaves the tracking as it is.
		if(groupPosition == expandedGroup)
		{
			expandedGroup = -1;
			expListView.setSelection(groupPosition);
		}
	}

	public void onGroupExpand(int groupPosition) {
		if(live)
		  {
				// In live mode a group click is handled here so at most one group stays open: the
				// tracked group is collapsed (firing onGroupCollapse), then the clicked one is
				// expanded only if it was closed (firing onGroupExpand, which sets expandedGroup
				// and calls updateMap). The listener is replaced on every live expansion.
				expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
						public boolean onGroupClick(ExpandableListView parent, View view, int position, long id)
						{
            	  expListView.setSelectionFromTop(position, 0);
        	      boolean expand = !expListView.isGroupExpanded(position);
        	      expListView.collapseGroup(expandedGroup);
        	      if(expand) expListView.expandGroup(position);
        	      // A collapsed group is no longer tracked, so searches leave the map alone
        	      expandedGroup = expand ? position : -1;
        	      return true;
						}
            });
					expandedGroup = groupPosition;
					expListView.setSelection(groupPosition);
					updateMap();
		  }
	}

	public void updateMap() {
		ArrayList<User> users = null;

		// With no tracked group nothing is sent; users stays null if the active name list is
		// empty.
		if (expandedGroup > -1) {
			if (live) {
				if (liveGroupNameList.size() > 0) {
					List<User> groupUsers = liveGroupCollection.get(liveGroupNameList.get(expandedGroup));
					// The listener gets its own list rather than the collection's entry.
					users = new ArrayList<User>(groupUsers);
				}
			} else {
				if (closestToGroupNameList.size() > 0) {
					List<User> groupUsers = closestToGroupCollection.get(closestToGroupNameList.get(expandedGroup));
					users = new ArrayList<User>(groupUsers);
				}
			}
			listHeaderExpandCallback.onListHeaderExpanded(users);
		}
	}

	/**
	 * The field values and the search string are lowercased, so letter case doesn't matter. A first
	 * single character is ignored. Going from 2 characters to 1 acts as an empty query and keeps
	 * everyone. Filtering narrows filteredUsers in place: "ab" to "abc" filters the already
	 * reduced list, while a shorter query recopies all users first.
	 */
	public void filterUsers(String searchString) {
		searchString = searchString.toLowerCase(Locale.ENGLISH);
		// Trace: typing "a" (0 then 1) only records 1; "ab" is not shorter, so the current list is
		// filtered; deleting back to "a" (2 then 1) becomes "", which is shorter, so all users are
		// recopied and all kept, and the stored length becomes 0.
		if(previousSearchStringLength == 0 && searchString.length() == 1)
		  {
			previousSearchStringLength = 1;
			return;
		  }
		else if(previousSearchStringLength == 2 && searchString.length() == 1)
		  {
			searchString = "";
		  }

		if(searchString.length() < previousSearchStringLength)
		  {
			copyUsers();
		  }

		String lowerCaseUserNum;
		String lowerCaseUserName;
		String lowerCaseUserLandmark;
		String lowerCaseUserStatus;

		// A user stays if the number, name, landmark or status text contains the query; a null
		// field counts as no match. For example "ab" keeps a user named "Abby".
		for(int i=0; i < filteredUsers.size(); i++)
		  {
			User user = filteredUsers.get(i);

			lowerCaseUserNum = user.getUserNum();
			if(lowerCaseUserNum != null) lowerCaseUserNum = lowerCaseUserNum.toLowerCase(Locale.ENGLISH);

			if(lowerCaseUserNum == null || !lowerCaseUserNum.contains(searchString))
			  {
				lowerCaseUserName = user.getUserName();
				if(lowerCaseUserName != null) lowerCaseUserName = lowerCaseUserName.toLowerCase(Locale.ENGLISH);

				if(lowerCaseUserName == null || !lowerCaseUserName.contains(searchString))
				  {
					lowerCaseUserLandmark = user.getLandmark();
					if(lowerCaseUserLandmark != null) lowerCaseUserLandmark = lowerCaseUserLandmark.toLowerCase(Locale.ENGLISH);

					if(lowerCaseUserLandmark == null || !lowerCaseUserLandmark.contains(searchString))
					  {
						lowerCaseUserStatus = expLiveListAdapter.getStatusString(user.getTimekeepingStatus());
						if(lowerCaseUserStatus != null) lowerCaseUserStatus = lowerCaseUserStatus.toLowerCase(Locale.ENGLISH);

						if(lowerCaseUserStatus == null || !lowerCaseUserStatus.contains(searchString))
						  {
							// Stepping i back makes the next pass read the element that shifted
							// into this slot.
							filteredUsers.remove(i--);
						  }
					  }
				  }
			  }
		  }

		updateList();
		// Stored after filtering, so the next call compares against the query just applied.
		previousSearchStringLength = searchString.length();
		updateMap();
	}
	
	public void updateList() {
		// Statuses are refreshed before the rebuild because the live adapter shows them and
		// filterUsers matches against their text.
		updateStatuses();
		expLiveListAdapter.updateStatuses(statuses);
		// Clearing before rebuilding drops entries for groups no longer present.
		liveGroupCollection.clear();
		updateLiveGroupCollection();
		expLiveListAdapter.notifyDataSetChanged();
		closestToGroupCollection.clear();
		updateClosestToGroupCollection();
		expClosestToListAdapter.notifyDataSetChanged();
	}

	public void switchList(boolean live) {
		// Set before expanding groups below, so the onGroupExpand calls see live as false and
		// leave tracking and the map alone.
		this.live = live;

			if(live)
			  {
					expListView.setAdapter(expLiveListAdapter);
					myLocationLayout.setVisibility(View.GONE);
			  }
			else
			  {
					expListView.setAdapter(expClosestToListAdapter);
					myLocationLayout.setVisibility(View.VISIBLE);
					if(closestToGroupNameList.size() > 0)
					{
			    	// The closest-to list opens its first two groups when they exist.
			    	expListView.expandGroup(0);
					}

					if(closestToGroupNameList.size() > 1)
					{
			    	expListView.expandGroup(1);
					}
			  }

		// Tracking is reset because group positions refer to the list that was just replaced.
		expandedGroup = -1;
	}
}
