/*
 * Holds one subcategory as Gson reads it: id, name, alias, zone id and four for_ audience strings,
 * all kept as text.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

public class SubCategory {
	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	@SerializedName("for_her")
	private String for_her;

	@SerializedName("for_him")
	private String for_him;

	@SerializedName("for_littleone")
	private String for_littleone;

	@SerializedName("for_household")
	private String for_household;

	@SerializedName("alias")
	private String alias;

	@SerializedName("zone_id")
	private String zone_id;

	/**
	 * No-argument constructor for Gson and callers that fill the fields through setters.
	 */
	public SubCategory(){}
	
	/**
	 * Sets only id, name, alias and zone_id from the matching parameters. The four for_ fields
	 * stay null until their setters are called.
	 */
	public SubCategory(String sid,String sname,String sicon,String salias,String szoneid)
	{
		this.id=sid;
		this.name=sname;
		this.alias=salias;
		this.zone_id=szoneid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFor_her() {
		return for_her;
	}

	public void setFor_her(String for_her) {
		this.for_her = for_her;
	}

	public String getFor_him() {
		return for_him;
	}

	public void setFor_him(String for_him) {
		this.for_him = for_him;
	}

	public String getFor_littleone() {
		return for_littleone;
	}

	public void setFor_littleone(String for_littleone) {
		this.for_littleone = for_littleone;
	}

	public String getFor_household() {
		return for_household;
	}

	public void setFor_household(String for_household) {
		this.for_household = for_household;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getZone_id() {
		return zone_id;
	}

	public void setZone_id(String zone_id) {
		this.zone_id = zone_id;
	}

}
