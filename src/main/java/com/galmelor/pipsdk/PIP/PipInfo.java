package com.galmelor.pipsdk.PIP;

public class PipInfo
{
	public int pipID;
	public String btAddress;
	public String name;
	
	/**
	 * Defaults for an unset unit: ID -1, with empty address and name.
	 */
	public PipInfo()
	{
		pipID = -1;
		btAddress = "";
		name = "";
	}
	
	//Constructor
	public PipInfo(PipInfo i)
	{
		// Field-by-field copy, so later edits to i do not change this object.
		this.name = i.name;
		this.btAddress = i.btAddress;
		this.pipID = i.pipID;
	}
	
	/* =================================================
	 * toString returns the name of this unit, for display in
	 * a list view
	 */
	public String toString()
	{ 
		return name;
	}
}
