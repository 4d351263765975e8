/*
 * Makes sure a Facebook session exists and reports back to the activity that started it. onCreate
 * restores the saved access token and expiry from this activity's private preferences. If the
 * session is still not valid, it starts authorization with no extra permissions; otherwise it
 * returns at once. Authorization results come back through onActivityResult, which must hand them
 * to authorizeCallback so the listener runs. Every exit sets a result with the boolean extra
 * Facebook_data: false with RESULT_OK on success, on an already-valid session and on errors, and
 * true with RESULT_CANCELED on cancel or back press.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class ShareFacebookActivity extends Activity
{

    /**
     * Static so other screens can reach the same session after this activity finishes; each
     * onCreate replaces it with a new instance.
     */
    public static Facebook facebook;

    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        facebook = new Facebook(
                "YOUR_FACEBOOK_APP_ID");
        mPrefs = getPreferences(MODE_PRIVATE);
        String access_token = mPrefs.getString("access_token", null);
        // Zero means no expiry was stored, and in that case nothing is applied.
        long expires = mPrefs.getLong("access_expires", 0);
        if (access_token != null)
        {
            facebook.setAccessToken(access_token);
        }
        if (expires != 0)
        {
            facebook.setAccessExpires(expires);
        }

        Log.e("ShareFacebook", facebook.isSessionValid() + "");
        Log.e("ShareFacebook",
                mPrefs.getLong("access_expires", 0) + "");
        Log.e("ShareFacebook",
                (mPrefs.getString("access_token", null) != null) + "");
        if (!facebook.isSessionValid())
        {
            Log.e("ShareFacebook", facebook.isSessionValid() + " "
                    + (mPrefs.getString("access_token", null) != null));

            facebook.authorize(this, new String[]
            {
            }, new Facebook.DialogListener()
            {

                @Override
                public void onComplete(Bundle values)
                {
                    Log.e("ShareFacebook", "access expires: "
                            + facebook.getAccessExpires());
                    Log.e("ShareFacebook", "access_token: "
                            + (facebook.getAccessToken() != null));

                    // Saving the token and expiry here lets the next onCreate restore the session
                    // and skip the login dialog while the session is still valid.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("access_token", facebook.getAccessToken());
                    editor.putLong("access_expires", facebook.getAccessExpires());
                    editor.commit();

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Facebook_data", false);
                    ShareFacebookActivity.this.setResult(RESULT_OK, returnIntent);
                    ShareFacebookActivity.this.finish();
                }

                @Override
                public void onFacebookError(FacebookError e)
                {
                    Log.e("ShareFacebook", "Error");
                    // Errors are reported like success (RESULT_OK with Facebook_data false), so
                    // the caller cannot tell them apart by result code alone.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Facebook_data", false);
                    ShareFacebookActivity.this.setResult(RESULT_OK, returnIntent);
                    ShareFacebookActivity.this.finish();
                }

                @Override
                public void onError(DialogError e)
                {
                    Log.e("ShareFacebook", "ha");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Facebook_data", false);
                    ShareFacebookActivity.this.setResult(RESULT_OK, returnIntent);
                    ShareFacebookActivity.this.finish();
                }

                @Override
                public void onCancel()
                {
                    Log.e("ShareFacebook", "Cancel");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Facebook_data", true);
                    ShareFacebookActivity.this.setResult(RESULT_CANCELED, returnIntent);
                    ShareFacebookActivity.this.finish();
                }
            });
        }
        else
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Facebook_data", false);
            ShareFacebookActivity.this.setResult(RESULT_OK, returnIntent);
            ShareFacebookActivity.this.finish();
        }
    }

    @Override
    public void onBackPressed()
    {

        // The result must be set before the activity finishes; otherwise the caller gets the
        // default canceled result without this extra.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Facebook_data", true);
        ShareFacebookActivity.this.setResult(RESULT_CANCELED, returnIntent);
        super.onBackPressed();
        ShareFacebookActivity.this.finish();
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login result would never reach the DialogListener above and
        // none of its callbacks would run.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
}
