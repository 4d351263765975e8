/*
 * Shows a list dialog offering to call, text or email the seller of an ad, and carries out the
 * action for the tapped row. Callers set the phone number, email, title, ad id and shop URL
 * through the setters before the dialog is first shown, because onCreate reads them to build the
 * rows. onCreate decides which rows appear and stores each row's position in the static index
 * fields. The click listener then compares the tapped position against those fields. Every action
 * first sends a click event to ATUtil, named from the tag prefix and level-two id passed to the
 * constructor.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ATParams;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

import java.util.ArrayList;

/**
 * Dialog contain option for contact to seller
 */
public class ContactSellerDialog extends CustomDialog {
	private Context context;

	private String email;
	private String phoneNr;
	private String title;
    private String ad_id, user_id, shopUrl;
    public String tagShopCategoryString;// prefix of the click names sent
                                           // to ATInternet
    public String lvl2TagId;

    /**
     * List positions of each option, rewritten by onCreate. They are static, so they hold the
     * values from the most recently created instance; -1 and -2 mark options that are not shown,
     * since no list position is negative.
     */
    public static int CALL_SELLER = 0;
    public static int MESSAGE_SELLER = 1;
    public static int CONTACT_EMAIL = 2;

	public String getPhoneNr() {
		return phoneNr;
	}
	public void setPhoneNr(String phoneNr) {
		this.phoneNr = phoneNr;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPostAdTitle(){
		return title;
	}
	public void setPostAdTitle(String title){
		this.title = title;
	}
	/**
	 * Constructor
	 * @param ctx is Context
	 */
	public ContactSellerDialog(Context ctx, String tag, String tagId) {
		super(ctx);
		context = ctx;
		tagShopCategoryString = tag;
		lvl2TagId = tagId;
	}

	@Override
	public void onCreate(Bundle param) {
		super.onCreate(param);
		// The dialog must be built with an Activity context: this cast throws ClassCastException
		// otherwise, and the email branch casts the same context to HomeGroupActivity.
		final Activity context = (Activity) this.context;
		ListView lstOption = (ListView) findViewById(R.id.lstChoices);

		DialogOptionItem callSellerOption = new DialogOptionItem();
		callSellerOption.setImgSourceId(R.drawable.ic_call_seller);
		callSellerOption.setTxtLabel(this.context.getResources().getString(R.string.call_seller));

		DialogOptionItem smsSellerOption = new DialogOptionItem();
		smsSellerOption.setImgSourceId(R.drawable.ic_message);
		smsSellerOption.setTxtLabel(this.context.getResources().getString(
				R.string.contact_sms));

		DialogOptionItem emailOption = new DialogOptionItem();
		emailOption.setImgSourceId(R.drawable.ic_email);
		emailOption.setTxtLabel(this.context.getResources().getString(
				R.string.contact_email));

		ArrayList<DialogOptionItem> listOption = new ArrayList<DialogOptionItem>();

		// Call and SMS rows are offered only for a non-empty number whose last character parses as
		// a number. Otherwise only the email row remains, and it moves to position 0.
		if (this.phoneNr != null
				&& !this.phoneNr.equals("")) {
            try {// check phone nr

                // Example: for "0901234567" the last character "7" parses, so call is row 0, SMS
                // row 1 and email row 2. For "call me" the "e" throws NumberFormatException, and
                // the catch falls back to email at 0.
                String tempNr = phoneNr.substring(phoneNr.length() - 1);
                Double.parseDouble(tempNr);

                listOption.add(callSellerOption);
    			listOption.add(smsSellerOption);
                CALL_SELLER = 0;
                MESSAGE_SELLER = 1;
                CONTACT_EMAIL = 2;

            } catch (Exception e) {
                e.printStackTrace();
    			// -1 and -2 can never equal a tapped position, so the call and SMS branches cannot
    			// run when those rows are absent.
    			CALL_SELLER = -1;
    			MESSAGE_SELLER = -2;
    	        CONTACT_EMAIL = 0;
            }
		}else{
			CALL_SELLER = -1;
			MESSAGE_SELLER = -2;
	        CONTACT_EMAIL = 0;
		}
		// Email is always added last, whatever the phone check decided, so the list has either
		// three rows or one.
		listOption.add(emailOption);

		setData(listOption);

		setTitle(R.string.contact_seller);
		lstOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

				Log.d("Contact seller", "Position : " + position);
				// call call_seller
				if (position == CALL_SELLER) {
                    // Click names join the tag prefix with a fixed suffix; for example, prefix
                    // "Cars" gives "Cars_Ad_Detail::Click_Contact_Call". Appending "" turns
                    // lvl2TagId into a string, giving "null" when it was passed as null.
                    String clickName = tagShopCategoryString
                            + "_Ad_Detail::Click_Contact_Call";
                    ATUtil.clickEvent(lvl2TagId + "", clickName,
                            ATParams.clicType.action);
					// This dialog is closed before the separate dialog for calling the number is
					// shown.
					ContactSellerDialog.this.dismiss();
					CalltoNumberDialog callToPNrDialog = new CalltoNumberDialog(
					        ContactSellerDialog.this.context,
					        ContactSellerDialog.this.phoneNr);

					// show dialog call to number
					Session.setSharing(true);
					callToPNrDialog.show();
				// send sms message
				} else if (position == MESSAGE_SELLER) {
                    String clickName = tagShopCategoryString
                            + "_Ad_Detail::Click_Contact_SMS";
                    ATUtil.clickEvent(lvl2TagId + "", clickName,
                            ATParams.clicType.action);
					// An ACTION_VIEW intent with an smsto: URI asks the system to open a messaging
					// app addressed to the seller's number.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setType("vnd.android-dir/mms-sms");
					sendIntent.setData(Uri.parse("smsto:"
							+ ContactSellerDialog.this.phoneNr));
					getContext().startActivity(sendIntent);
				// contact email
				} else if (position == CONTACT_EMAIL) {
                    String clickName = tagShopCategoryString
                            + "_Ad_Detail::Click_Contact_Email";
                    ATUtil.clickEvent(lvl2TagId + "", clickName,
                            ATParams.clicType.action);

					ContactSellerDialog.this.dismiss();
					// The email screen receives the seller's email, ad title, ad id and shop URL
					// as extras; any of these left unset by the setters are sent as null.
					Intent intent = new Intent(
					        ContactSellerDialog.this.context,
					        HomeContactEmailActivity.class);

					intent.putExtra("EMAIL", ContactSellerDialog.this.email);
					intent.putExtra("AD_TITLE", ContactSellerDialog.this.title);
					intent.putExtra("ad_id",
					        ContactSellerDialog.this.ad_id);
					intent.putExtra("ShopURL",
					        ContactSellerDialog.this.shopUrl);

					// A user_id extra is added only when a session is logged in; it is read from
					// stored preferences and trimmed.
					if (Session.isLogin()) {
						String user_Id = Utils.getPrefString(getContext()
						        .getApplicationContext(),
						        "vn.com.smartservice.postad",
						        "user_id").trim();
						intent.putExtra("user_id", user_Id);
					}
					Session.setSharing(true);
                    // The email screen is started through the hosting context, which must be a
                    // HomeGroupActivity here or the cast throws.
                    final HomeGroupActivity homeGroup = (HomeGroupActivity) ContactSellerDialog.this.context;
                    homeGroup.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Builds a call intent from the phone number shown in the clicked row
	 */
	public void onClickCall(View v) {
		// Reads the number by walking the row layout: the clicked view's parent, then its first
		// child, then that child's second child, then its first child, which must be a TextView. A
		// layout of any other shape throws ClassCastException or NullPointerException.
		LinearLayout vwParentRow = (LinearLayout) v.getParent();
		LinearLayout child = (LinearLayout) vwParentRow.getChildAt(0);
		LinearLayout grandsonLayout = (LinearLayout) child.getChildAt(1);
		TextView txtPhoneNumber = (TextView) grandsonLayout.getChildAt(0);
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + (String) txtPhoneNumber.getText()));
	}

	public void setAd_id(String ad_id) {
		this.ad_id = ad_id;
	}

	public String getAd_id() {
		return ad_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setShopUrl(String shopUrl) {
		this.shopUrl = shopUrl;
	}

	public String getShopUrl() {
		return shopUrl;
	}
}
