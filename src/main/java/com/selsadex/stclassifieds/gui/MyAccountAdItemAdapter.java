/*
 * Feeds a ListView with the user's own ads, one row per ShopAd, showing title, a date line,
 * category, price and thumbnail. The dashboard status from AccountManager is read again on every
 * bind, so the same adapter serves published, saved, pending, rejected, expired and sold lists;
 * callers replace the whole list through setData. Row views are recycled through a ViewHolder kept
 * in the view's tag. Images are loaded by the shared Universal Image Loader instance, with memory
 * and disk caching.
 */
package com.selsadex.stclassifieds.gui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.EDashboadStatus;
import com.selsadex.stclassifieds.business.ShopAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyAccountAdItemAdapter extends BaseAdapter {
  //Data Member
  private static final int HTTP_PREFIX_LENGTH = "http".length();

  private LayoutInflater       mInflater;
  private ArrayList<ShopAd>    data;
  private ImageLoader          imageLoader;
  private DisplayImageOptions  options;

  /**
   * Builds options that show the stub drawable for an empty URL and cache images in memory and on
   * disk, then initializes the shared ImageLoader singleton with its default configuration for
   * this context.
   */
  public MyAccountAdItemAdapter(Context context) {
    imageLoader = ImageLoader.getInstance();
    mInflater = LayoutInflater.from(context);
    data = new ArrayList<ShopAd>();
    options = new DisplayImageOptions.Builder()
                                     .showImageForEmptyUrl(R.drawable.stub)
                                     .cacheInMemory()
                                     .cacheOnDisc()
                                     .build();
    imageLoader.init(ImageLoaderConfiguration.createDefault(context));

  }

  /**
   * Stores the caller's list itself, not a copy, and asks the ListView to rebind every row.
   */
  public void setData(ArrayList<ShopAd> data) {
    this.data = data;
    this.notifyDataSetChanged();
  }

  public int getCount() {
    return data.size();
  }

  public Object getItem(int item) {
    return data.get(item);
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * A row is inflated only when no recycled view is passed in; otherwise the holder is taken from
   * the view's tag, so the six findViewById lookups run once per row view. Every field is rebound
   * on each call, because a recycled view still shows the previous ad.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.myaccount_main_list_body, null);
      holder = new ViewHolder();
      holder.mAdTitle = (TextView) convertView.findViewById(R.id.txtMyAccountAdTitle);
      holder.mPublishedDate = (TextView) convertView.findViewById(R.id.txtMyAccountAdPostedDate);
      holder.mAdCategory = (TextView) convertView.findViewById(R.id.txtMyAccountAdCategory);
      holder.mAdPrice = (TextView) convertView.findViewById(R.id.txtMyAccountAdPrice);
      holder.mAdImage = (ImageView) convertView.findViewById(R.id.imgMyAccountAd);
      holder.mPrgBar = (ProgressBar) convertView.findViewById(R.id.prgbar);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // The title is parsed as HTML, so entities and tags in ad titles are rendered rather than
    // shown raw.
    holder.mAdTitle.setText(Html.fromHtml(data.get(position).getTitle()));
    holder.mPublishedDate.setText(this.getDateLine(position));
    String subCat;
    // Prefers the snake-case category name and falls back to the other getter when it is null.
    // Slashes become ampersands, so "Cars/Bikes" displays as "Cars&Bikes".
    if (data.get(position).getShop_category_name() != null) {
      subCat = data.get(position).getShop_category_name().replace('/', '&');
    } else {
      subCat = data.get(position).getShopCategoryName().replace('/', '&');
    }
    holder.mAdCategory.setText(subCat);
    // Sold ads show the word Sold. Every other status shows the price with two decimals, so 12.5
    // becomes "S$ 12.50".
    if (AccountManager.get_myAccountAction() != EDashboadStatus.eSold) {
      holder.mAdPrice.setText("S$ " + String.format("%.2f", data.get(position).getPrice()));
    } else {
      holder.mAdPrice.setText("Sold");
    }

    // The ad's own photo URL is used only when the ad reports photos, the image view exists and
    // the URL is longer than four characters. Every other case, including a zero photo count,
    // loads the fixed placeholder URL.
    if (data.get(position).getShop_photos_count() != 0) {
      if ((holder.mAdImage != null) && (data.get(position).getAd_photo_url() != null)
          && (data.get(position).getAd_photo_url().length() > HTTP_PREFIX_LENGTH)) {
        imageLoader.displayImage(data.get(position).getAd_photo_url(), holder.mAdImage,
            holder.mPrgBar, options);
      } else {
        imageLoader.displayImage("http://www.adsite.example/images/icons_mobile/no_photo.png", holder.mAdImage,
            holder.mPrgBar, options);
      }
    } else {
      imageLoader.displayImage("http://www.adsite.example/images/icons_mobile/no_photo.png", holder.mAdImage,
          holder.mPrgBar, options);
    }

    return convertView;
  }

  /**
   * Picks the date field from the current dashboard status and converts the server text
   * "yyyy-MM-dd HH:mm:ss" into "dd-MMM-yyyy hh:mm a" (12-hour time with AM/PM), behind a status
   * label. A missing field, an unparsable value (its stack trace is printed) or the saved status
   * all give an empty string.
   */
  private String getDateLine(int position) {
    String tmpDate;
    switch (AccountManager.get_myAccountAction()) {
      // The published date is used whenever it is non-null. If it is present but fails to parse,
      // the first-published date is not tried and the result is empty.
      case ePublished:
        if (data.get(position).getPublished_date() != null) {
          try {
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateObj = postFormater.parse(data.get(position).getPublished_date());

            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            tmpDate = newFormat.format(dateObj);

            return "Published: " + tmpDate;
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (data.get(position).getFirst_published_date() != null) {
          try {
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateObj = postFormater.parse(data.get(position).getFirst_published_date());

            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            tmpDate = newFormat.format(dateObj);

            return "Published: " + tmpDate;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        break;

      case eSaved:
        return "";

      case ePending:
        if (data.get(position).getSubmitted_date() != null) {
          try {
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateObj = postFormater.parse(data.get(position).getSubmitted_date());

            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            tmpDate = newFormat.format(dateObj);

            return "Submitted: " + tmpDate;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;

      case eRejected:
        if (data.get(position).getRejected_date() != null) {
          try {
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateObj = postFormater.parse(data.get(position).getRejected_date());

            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            tmpDate = newFormat.format(dateObj);

            return "Rejected: " + tmpDate;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;

      case eExpired:
        if (data.get(position).getExpiry_date() != null) {
          try {
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateObj = postFormater.parse(data.get(position).getExpiry_date());

            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            tmpDate = newFormat.format(dateObj);

            return "Expired: " + tmpDate;
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          return "";
        }
        break;

      case eSold:

        if (data.get(position).getSold_date() != null) {
          try {
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateObj = postFormater.parse(data.get(position).getSold_date());

            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            tmpDate = newFormat.format(dateObj);

            return "Sold: " + tmpDate;
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          return "";
        }
        break;
    }

    return "";
  }

  /**
   * Holds a row's child views so that rebinding a recycled row skips the lookups.
   */
  static class ViewHolder {
    TextView    mAdTitle;
    TextView    mPublishedDate;
    TextView    mAdCategory;
    TextView    mAdPrice;
    ImageView   mAdImage;
    ProgressBar mPrgBar;
  }

}
