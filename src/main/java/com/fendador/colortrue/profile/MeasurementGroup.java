/*
 * Appends measurement lists in insertion order to a private list that the constructor starts
 * empty.
 */
package com.fendador.colortrue.profile;

import java.util.ArrayList;

class MeasurementGroup 
{
	private ArrayList<MeasurementList> measurementList;
	
	public MeasurementGroup() 
	{
		measurementList = new ArrayList<>();
	}


	public void addEntry(MeasurementList list) 
	{
		measurementList.add(list);
	}


}
