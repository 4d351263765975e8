/*
 * Builds a three-choice share dialog (Twitter, Facebook, email) for an ad detail screen and reacts
 * to the choice. Each click first logs an analytics event named from the category tag. It then
 * starts a flow through the owning activity with startActivityForResult, so the outcome arrives in
 * that activity's onActivityResult under request code 20 for Facebook, 21 for Twitter or 22 for
 * the email chooser. The email text is read from the static HomeAdDetailActivity.shopAd, which
 * must already hold the current ad.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.at.ATParams;
import com.pelrezo.common.ATUtil;
import com.selsadex.stclassifieds.R;

import java.util.ArrayList;

public class ShareDialog extends CustomDialog
{
    private Context context;

    /**
     * List positions are matched against these three values, so they must follow the order in
     * which items are added below: Twitter at 0, Facebook at 1, email at 2. They are public and
     * non-final, so any reassignment changes which click opens which flow.
     */
    public static int TWITTER_ID = 0;

    public static int FACEBOOK_ID = 1;

    public static int EMAIL_ID = 2;

    public String tagShopCategoryString;

    public String lvl2TagId;

    public ShareDialog(final Context ctx, String tag, String tagId)
    {
        super(ctx);
        context = ctx;
        // The context must be an Activity; the cast throws otherwise, and that activity is what
        // receives the share results.
        final Activity activity = (Activity) context;
        tagShopCategoryString = tag;
        lvl2TagId = tagId;
        ListView lstOption = (ListView) findViewById(R.id.lstChoices);

        DialogOptionItem twitterOption = new DialogOptionItem();
        twitterOption.setImgSourceId(R.drawable.ic_twitter);
        twitterOption.setTxtLabel(context.getResources().getString(R.string.postad_share_twitter));

        DialogOptionItem facebookOption = new DialogOptionItem();
        facebookOption.setImgSourceId(R.drawable.ic_facebook);
        facebookOption.setTxtLabel(context.getResources().getString(R.string.postad_share_facebook));

        DialogOptionItem emailOption = new DialogOptionItem();
        emailOption.setImgSourceId(R.drawable.ic_email);
        emailOption.setTxtLabel(context.getResources().getString(R.string.postad_share_email));

        ArrayList<DialogOptionItem> listOption = new ArrayList<DialogOptionItem>();
        listOption.add(twitterOption);
        listOption.add(facebookOption);
        listOption.add(emailOption);

        setData(listOption);
        setTitle(R.string.postad_share_dialogTitle);

        // set listener

        lstOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (position == FACEBOOK_ID)
                {
                    // For a tag of "Cars" this yields "Cars_Ad_Detail::Click_Share_Facebook";
                    // appending "" to lvl2TagId turns a null id into the text "null".
                    String clickName = tagShopCategoryString + "_Ad_Detail::Click_Share_Facebook";
                    ATUtil.clickEvent(lvl2TagId + "", clickName, ATParams.clicType.action);
                    Intent intentFacebook = new Intent(context, ShareFacebookActivity.class);
                    activity.startActivityForResult(intentFacebook, 20);
                }
                else if (position == TWITTER_ID)
                {
                    String clickName = tagShopCategoryString + "_Ad_Detail::Click_Share_Twitter";
                    ATUtil.clickEvent(lvl2TagId + "", clickName, ATParams.clicType.action);
                    Intent intentTwitter = new Intent(context, ShareTwitterActivity.class);
                    activity.startActivityForResult(intentTwitter, 21);
                }
                else if (position == EMAIL_ID)
                {
                    String clickName = tagShopCategoryString + "_Ad_Detail::Click_Share_Email";
                    ATUtil.clickEvent(lvl2TagId + "", clickName, ATParams.clicType.action);
                    // A plain-text send intent wrapped in a system chooser, so any app that
                    // accepts text can handle it; the subject is the ad title and the body is the
                    // shop URL.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "Check Out This Listing on STClassifieds ñ "
                                    + HomeAdDetailActivity.shopAd.getPostAd().getTitle());
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            HomeAdDetailActivity.shopAd.getPostAd().getShop_url());
                    activity.startActivityForResult(Intent.createChooser(shareIntent, "Send mail..."), 22);


                }
            }
        });
    }
}
