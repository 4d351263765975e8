/*
 * Carries a user's name, email and mobile number. AccountManager sends them as registration form
 * values and rebuilds this object from the deviceProfile returned on login, and each
 * SerializedName matches the form key used for that field.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

public class DeviceProfile {
	  @SerializedName("first_name")
	  private String  mFirstName;
	  @SerializedName("last_name")
	  private String mLastName;
	  @SerializedName("email")
	  private String mEmail;
	  @SerializedName("mobile_country_code")
	  private String mMobileCountryCode;
	@SerializedName("mobile")
	  private String mMobile;
	  
	  public String getmFirstName() {
		return mFirstName;
	}
	  
	public void setmFirstName(String firstName) {
		mFirstName = firstName;
	}
	
	public String getmLastName() {
		return mLastName;
	}
	
	public void setmLastName(String lastName) {
		mLastName = lastName;
	}
	
	public String getmEmail() {
		return mEmail;
	}
	
	public void setmEmail(String email) {
		mEmail = email;
	}
	
	public String getmMobileCountryCode() {
		return mMobileCountryCode;
	}
	
	public void setmMobileCountryCode(String mobileCountryCode) {
		mMobileCountryCode = mobileCountryCode;
	}
	
	public String getmMobile() {
		return mMobile;
	}
	
	
	public void setmMobile(String mobile) {
		mMobile = mobile;
	}
	
	   public DeviceProfile (String iFirstName,String iLastName,String iEmail,
			   String iMobileCountryCode,String iMobile)
	   {
		   this.mFirstName = iFirstName;
		   this.mLastName = iLastName;
		   this.mEmail = iEmail;
		   this.mMobileCountryCode = iMobileCountryCode;
		   this.mMobile = iMobile;
	   }
	   
	   /**
	    * No-argument constructor that leaves every field null, giving Gson an instance to fill on
	    * login.
	    */
	   public DeviceProfile ()
	   {
		  
	   }
	   

}
