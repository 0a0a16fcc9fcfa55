package com.inet.viewer.print;

import java.util.ArrayList;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

public class CustomMediaSizeName extends MediaSizeName
{

	private static ArrayList customStringTable = new ArrayList();

	private static ArrayList customEnumTable = new ArrayList();


	/**
	 * Registers a new custom media size name and its matching media size.
	 * @param customWidth
	 * @param customHeight
	 * @param units 
	 */
	public CustomMediaSizeName(final float customWidth, final float customHeight, final int units)
	{
		// The enum value is the index this instance receives in the shared static tables, e.g. the
		// third registered size gets value 2; the tables only grow.
		super(customStringTable.size());

		// The string and the instance must be appended in the same order so index N in both tables
		// describes the same name.
		customStringTable.add("Custom " + customWidth + " x " + customHeight); //$NON-NLS-1$
		customEnumTable.add(this);

		// Constructing the size is enough to register it with the name; the reference is not kept.
		new CustomMediaSize(customWidth, customHeight, units, this);
	}


	@Override
	protected String[] getStringTable()
	{
		String[] strings = new String[customStringTable.size()];
		return (String[]) customStringTable.toArray(strings);
	}


	@Override
	protected EnumSyntax[] getEnumValueTable()
	{
		MediaSizeName[] names = new MediaSizeName[customEnumTable.size()];
		return (MediaSizeName[]) customEnumTable.toArray(names);
	}


	static class CustomMediaSize extends MediaSize
	{
		// true if the width is larger than the height, so x and y are swapped
		private final boolean isRotate;


		/**
		 * 
		 * @param x
		 * @param y
		 * @param units
		 * @param mediaName
		 */
		public CustomMediaSize(float x, float y, int units, MediaSizeName mediaName)
		{
			// MediaSize requires x not greater than y, so the smaller side is passed as x.
			super(Math.min(x, y), Math.max(x, y), units, mediaName);
			// Remembers the swap so getX and getY can return the sizes in the order the caller
			// gave, e.g. 297 x 210 reports x=297.
			isRotate = x > y;
		}


		@Override
		public float getX(int units)
		{
			if (isRotate) 
			{
				return super.getY(units);
			}
			
			return super.getX(units);
		}


		@Override
		public float getY(int units)
		{
			if (isRotate) 
			{
				return super.getX(units);
			}
			
			return super.getY(units);
		}
		
		
		
		public boolean equals(Object object)
		{
			// Two sizes with the same dimensions but different orientation are not equal.
			return super.equals(object) && object instanceof CustomMediaSize && ((CustomMediaSize)object).isRotate == isRotate;
		}
	}

}
