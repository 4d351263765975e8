/*
 * Holds one shop listing as Gson reads it from JSON. Each field is bound by @SerializedName to a
 * snake_case key and has a plain getter and setter, with no logic or validation. Date values stay
 * as the raw strings the JSON gives and are never parsed here. ShopAdForDetail.buildPostAd reads
 * many of these getters to fill a PostAd, so renaming a serialized key changes what that
 * conversion receives. A field whose key is missing keeps its Java default: 0 for ints, null for
 * objects, and "" for condition.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

public class ShopAd {
	
		/**
		 * Numeric ad id; buildPostAd in ShopAdForDetail passes it on to the PostAd as its shops ad
		 * id.
		 */
		@SerializedName("id")
		private int id;
	
		@SerializedName("title")
		private String title;
		
		@SerializedName("description")
		private String description;
		
		@SerializedName("shop_main_category_name")
		private String shop_main_category_name;
		
		@SerializedName("shop_main_category_id")
		private int shop_main_category_id;
		
		@SerializedName("shop_category_id")
		private int shop_category_id;
		
		@SerializedName("shop_category_name")
		private String shop_category_name;
		
		/**
		 * Boxed Double, so a missing or null price stays null rather than becoming 0.0. Unboxing
		 * that null into a double throws NullPointerException, so callers must check before doing
		 * arithmetic.
		 */
		@SerializedName("price")
		private Double price;
		
		@SerializedName("sold")
		private int sold;
		
		/**
		 * All date fields in this class, including this one, are kept verbatim as text; any
		 * formatting or comparison has to parse them first.
		 */
		@SerializedName("published_date")
		private String published_date;
		
		/**
		 * These counts are taken as given from the JSON; nothing here derives them from the photo
		 * or video fields.
		 */
		@SerializedName("shop_photos_count")
		private int shop_photos_count;
		
		@SerializedName("shop_videos_count")
		private int shop_videos_count;
		
		@SerializedName("shop_photo")
		private String shop_photo;
		
		@SerializedName("pageview")
		private int pageview;
		
		@SerializedName("starbuy")
		private int starbuy;
		
		/**
		 * Stored as a String, unlike the int id above, so any numeric use needs parsing by the
		 * caller.
		 */
		@SerializedName("user_id")
		private String user_id;
		
		@SerializedName("shop_video_url")
		private String shop_video_url;
		
		@SerializedName("display_name")
		private String display_name;
		
		@SerializedName("first_name")
		private String first_name;
		
		@SerializedName("last_name")
		private String last_name;
		
		@SerializedName("email")
		private String email;
		
		@SerializedName("phone")
		private String phone;

		@SerializedName("first_published_date")
		private String first_published_date;
		
		@SerializedName("expiry_date")
		private String expiry_date;

		/**
		 * shops_type and shop_type are separate keys and separate fields;
		 * ShopAdForDetail.buildPostAd copies only shops_type into the PostAd.
		 */
		@SerializedName("shops_type")
		private String shops_type;
		
		@SerializedName("shop_type")
		private String shop_type;
		
		@SerializedName("saved_date")
		private String saved_date;
		
		@SerializedName("sold_date")
		private String sold_date;
		
		@SerializedName("submitted_date")
		private String submitted_date;
		
		@SerializedName("rejected_date")
		private String rejected_date;
		
		@SerializedName("shop_url")
		private String shop_url;
		@SerializedName("ad_photo_url")
		private String ad_photo_url;
		
		/**
		 * This key differs from shop_category_name only by its capital S. Gson matches keys
		 * case-sensitively, so the two fields are filled independently and can hold different
		 * values.
		 */
		@SerializedName("Shop_category_name")
		private String shopCategoryName;
		
		/**
		 * Starts as "" so getCondition returns an empty string rather than null when the object is
		 * built through the default constructor and the JSON has no condition key.
		 */
		@SerializedName("condition")
		private String condition = "";
		
		
		public String getSubmitted_date() {
			return submitted_date;
		}


		public void setSubmitted_date(String submitted_date) {
			this.submitted_date = submitted_date;
		}


		public String getRejected_date() {
			return rejected_date;
		}


		public void setRejected_date(String rejected_date) {
			this.rejected_date = rejected_date;
		}


		public int getId() {
			return id;
		}


		public void setId(int id) {
			this.id = id;
		}


		public String getTitle() {
			return title;
		}


		public void setTitle(String title) {
			this.title = title;
		}


		public String getDescription() {
			return description;
		}


		public void setDescription(String description) {
			this.description = description;
		}


		public int getShop_main_category_id() {
			return shop_main_category_id;
		}


		public void setShop_main_category_id(int shop_main_category_id) {
			this.shop_main_category_id = shop_main_category_id;
		}


		public String getShop_main_category_name() {
			return shop_main_category_name;
		}


		public void setShop_main_category_name(String shop_main_category_name) {
			this.shop_main_category_name = shop_main_category_name;
		}


		public int getShop_category_id() {
			return shop_category_id;
		}


		public void setShop_category_id(int shop_category_id) {
			this.shop_category_id = shop_category_id;
		}


		public String getShop_category_name() {
			return shop_category_name;
		}


		public void setShop_category_name(String shop_category_name) {
			this.shop_category_name = shop_category_name;
		}


		/**
		 * May return null; see the note on the price field.
		 */
		public Double getPrice() {
			return price;
		}


		public void setPrice(Double price) {
			this.price = price;
		}


		public int getSold() {
			return sold;
		}


		public void setSold(int sold) {
			this.sold = sold;
		}


		public String getPublished_date() {
			return published_date;
		}


		public void setPublished_date(String published_date) {
			this.published_date = published_date;
		}


		public int getShop_photos_count() {
			return shop_photos_count;
		}


		public void setShop_photos_count(int shop_photos_count) {
			this.shop_photos_count = shop_photos_count;
		}


		public int getShop_videos_count() {
			return shop_videos_count;
		}


		public void setShop_videos_count(int shop_videos_count) {
			this.shop_videos_count = shop_videos_count;
		}


		public String getShop_photo() {
			return shop_photo;
		}


		public void setShop_photo(String shop_photo) {
			this.shop_photo = shop_photo;
		}


		public int getPageview() {
			return pageview;
		}


		public void setPageview(int pageview) {
			this.pageview = pageview;
		}


		public int getStarbuy() {
			return starbuy;
		}


		public void setStarbuy(int starbuy) {
			this.starbuy = starbuy;
		}


		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}


		public String getShop_video_url() {
			return shop_video_url;
		}
		
		

		public void setShop_video_url(String shop_video_url) {
			this.shop_video_url = shop_video_url;
		}


		public String getDisplay_name() {
			return display_name;
		}


		public void setDisplay_name(String display_name) {
			this.display_name = display_name;
		}


		public String getFirst_name() {
			return first_name;
		}


		public void setFirst_name(String first_name) {
			this.first_name = first_name;
		}


		public String getLast_name() {
			return last_name;
		}


		public void setLast_name(String last_name) {
			this.last_name = last_name;
		}


		public String getEmail() {
			return email;
		}


		public void setEmail(String email) {
			this.email = email;
		}


		public String getPhone() {
			return phone;
		}


		public void setPhone(String phone) {
			this.phone = phone;
		}


		public String getUser_id() {
			return user_id;
		}
		
		public void setFirst_published_date(String first_published_date) {
			this.first_published_date = first_published_date;
		}


		public String getFirst_published_date() {
			return first_published_date;
		}


		public void setExpiry_date(String expiry_date) {
			this.expiry_date = expiry_date;
		}


		public String getExpiry_date() {
			return expiry_date;
		}


		public void setShops_type(String shops_type) {
			this.shops_type = shops_type;
		}


		public String getShops_type() {
			return shops_type;
		}


		public String getShop_type() {
			return shop_type;
		}


		public void setShop_type(String shop_type) {
			this.shop_type = shop_type;
		}


		public void setSaved_date(String saved_date) {
			this.saved_date = saved_date;
		}


		public String getSaved_date() {
			return saved_date;
		}


		public void setSold_date(String sold_date) {
			this.sold_date = sold_date;
		}


		public String getSold_date() {
			return sold_date;
		}


		public void setShop_url(String shop_url) {
			this.shop_url = shop_url;
		}


		public String getShop_url() {
			return shop_url;
		}


		public void setAd_photo_url(String ad_photo_url) {
			this.ad_photo_url = ad_photo_url;
		}


		public String getAd_photo_url() {
			return ad_photo_url;
		}


		public void setShopCategoryName(String shopCategoryName) {
			this.shopCategoryName = shopCategoryName;
		}


		public String getShopCategoryName() {
			return shopCategoryName;
		}

public String getCondition() {
	return condition;
}

public void setCondition(String condition) {
	this.condition = condition;
}

}
