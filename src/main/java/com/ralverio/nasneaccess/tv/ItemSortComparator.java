/*
 * Orders TvItem rows under one of two modes, and multiplying by direction flips the order (1 keeps
 * ascending, -1 reverses it). Mode 2 sorts by start time, with remote items after local ones. Mode
 * 5 sorts by timestamp, then by name. Any other mode makes every pair compare equal.
 */
package com.ralverio.nasneaccess.tv;

import com.ralverio.nasneaccess.common.Logger;

import java.util.Comparator;

public class ItemSortComparator implements Comparator<Object>
{
	private int sortMode;
	private int direction = 1;

	public ItemSortComparator(int sortMode, int direction)
	{
		this.sortMode = sortMode;
		this.direction = direction;
	}

	public int compareItems(TvItem c1, TvItem c2)
	{
		int result = 0;
		switch (this.sortMode)
		{
		case 2:
			// Remote items are not ordered by start time
			if (c1.isRemote() || c2.isRemote())
			{
				if (c1.isRemote() && c2.isRemote())
				{
					Logger.logVoid();
				}
				else
				{
					// With one remote item, that one sorts after the other before direction
					// applies; two remote items compare equal.
					result = c1.isRemote() ? 1 : -1;
				}
			}
			else if (c1.getStartTime() > c2.getStartTime())
			{
				result = 1;
			}
			else if (c1.getStartTime() < c2.getStartTime())
			{
				result = -1;
			}
			result *= this.direction;
			break;
		case 5:
			long c1Id = c1.getTimestamp();
			long c2Id = c2.getTimestamp();
			if (c1Id > c2Id)
			{
				result = 1;
			}
			else if (c1Id < c2Id)
			{
				result = -1;
			}
			else
			{
				// Equal times - compare by name
				int compare = c1.getName().compareTo(c2.getName());
				if (compare > 0)
				{
					result = 1;
				}
				else if (compare < 0)
				{
					result = -1;
				}
			}
			result *= this.direction;
			break;
		default:
			Logger.logVoid();
			break;
		}
		return result;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		// Every element must be a TvItem; the casts throw ClassCastException otherwise.
		return compareItems((TvItem) o1, (TvItem) o2);
	}
}
