/*
 * Holds one ad's detail response: the ShopAd under "ads", its shop type, photo list, parent id,
 * shop URL and seller. buildPostAd turns it into a PostAd by copying selected ShopAd fields,
 * attaching the photos and marking the result as published. The ad must be set, by Gson or
 * setPostAd, before buildPostAd is called.
 */
package com.selsadex.stclassifieds.business;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ShopAdForDetail {

	@SerializedName("ads")
	private ShopAd postAd;

	@SerializedName("ShopType")
	private ShopType shopType;

    private static final String SHOP_TYPE_PRODUCT = "Product";
    private static final String SHOP_TYPE_SERVICE = "Service";

    public class ShopType {
        @SerializedName("name")
        private String name = "";

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @SerializedName("shopphoto")
	private ArrayList<ShopPhoto> shopPhoto = new ArrayList<ShopPhoto>();


	@SerializedName("parent_id")
	private String parent_id;

	@SerializedName("ShopUrl")
	private String shopUrl;

	@SerializedName("user")
	private SellerInfo sellerInfo;

	public String getShopUrl() {
		return shopUrl;
	}

	public void setShopUrl(String shopUrl) {
		this.shopUrl = shopUrl;
	}

	public SellerInfo getSellerInfo() {
		return sellerInfo;
	}

	public void setSellerInfo(SellerInfo sellerInfo) {
		this.sellerInfo = sellerInfo;
	}

	public void setShopPhoto(ArrayList<ShopPhoto> shopPhoto) {
		this.shopPhoto = shopPhoto;
	}

	public ArrayList<ShopPhoto> getShopPhoto() {
		return shopPhoto;
	}

	/**
	 * Dereferences this.postAd on every copy, so a detail without an "ads" object throws
	 * NullPointerException here. The photo list object itself is passed to the PostAd. The flag is
	 * always set to ePublish whatever state the source ad had. The shop type is read from the
	 * "shops_type" key, not "shop_type".
	 */
	public PostAd buildPostAd() {
		PostAd postAd = new PostAd();
        postAd.setLstPhoto(shopPhoto);
		postAd.setDisplay_Name(this.postAd.getDisplay_name());
		postAd.setFlag_status(EFlag.ePublish);
		postAd.setShopsAdId(this.postAd.getId());
		postAd.setEmail(this.postAd.getEmail());
		postAd.setPhone(this.postAd.getPhone());
		postAd.setTitle(this.postAd.getTitle());
		postAd.setDescription(this.postAd.getDescription());
		postAd.setAd_main_category_id(this.postAd.getShop_main_category_id());
		postAd.setShop_category_id(this.postAd.getShop_category_id());
		postAd.setShop_type(this.postAd.getShops_type());
		postAd.setPrice(this.postAd.getPrice());
		postAd.setCondition(this.postAd.getCondition());

		return postAd;
	}

    private int getShopTypeId(String shopType) {
        return (null !=shopType && shopType.equals(SHOP_TYPE_PRODUCT))?1:2;
    }

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

	public String getParent_id() {
		return parent_id;
	}

	public void setShopType(ShopType shopType) {
		this.shopType = shopType;
	}

	public ShopType getShopType() {
		return shopType;
	}

	public void setPostAd(ShopAd postAd) {
		this.postAd = postAd;
	}

	public ShopAd getPostAd() {
		return postAd;
	}

}
