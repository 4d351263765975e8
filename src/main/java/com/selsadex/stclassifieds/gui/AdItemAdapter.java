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
import com.pelrezo.common.Constants;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.ShopAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * List adapter that shows one ShopAd per row. Rows are reused, and their child views are cached in
 * a ViewHolder.
 */
public class AdItemAdapter extends BaseAdapter {

	private ArrayList<ShopAd> data = new ArrayList<ShopAd>();
	private LayoutInflater mInflater;
	/**
	 * Stored as the row's tag, so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView mAdTitle;
		TextView mAdPostdate;
		TextView mAdCategory;
		TextView mAdPrice;
		ImageView mAdImage;
		ProgressBar mProgressBar;
	}
	
	
	private Context ctx;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * A photo URL of this many characters or fewer counts as no photo and gets the placeholder.
	 * For example, a four-character value falls back and a five-character one is loaded.
	 */
	private static final	int HTTP_PREFIX_LENGTH = 4; 

	public AdItemAdapter(Context context) {
		ctx = context ;
		mInflater = LayoutInflater.from(context);
		data = new ArrayList<ShopAd>();
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUrl(R.drawable.stub)
			.cacheInMemory()
			.cacheOnDisc()
			.build();
		// ImageLoader is a process-wide singleton, and it is initialised each time an adapter is
		// constructed.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

	}

	/**
	 * The list reference is kept as given, not copied. No refresh is triggered here.
	 */
	public void setData(ArrayList<ShopAd> data) {
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int item) {
		return data.get(item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
	
		// Only a newly inflated row has its children looked up. A recycled row reads them back
		// from its tag.
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.home_ad_item_list_body,
					null);
			holder = new ViewHolder();
			
			holder.mAdTitle = (TextView) convertView
					.findViewById(R.id.txtAdListItemTitle);
			holder.mAdPostdate = (TextView) convertView
					.findViewById(R.id.txtAdListItemPostedDate);
			holder.mAdCategory = (TextView) convertView
					.findViewById(R.id.txtAdListItemCategory);
			holder.mAdPrice = (TextView) convertView
					.findViewById(R.id.txtAdListItemPrice);
			holder.mAdImage = (ImageView) convertView
					.findViewById(R.id.imgHomeAdItem);
			holder.mProgressBar = (ProgressBar) convertView
					.findViewById(R.id.prgbar);

			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null title empties the title's TextView, so a recycled row does not keep the previous
		// item's title.
		if (data.get(position).getTitle() != null)
			holder.mAdTitle.setText(Html.fromHtml(data.get(position).getTitle()));
		else
			holder.mAdTitle.setText("");

		
		if (data.get(position).getPublished_date() != null) {
			try {
				// Converts "yyyy-MM-dd HH:mm:ss" to "dd-MMM-yyyy hh:mm a", which turns 24-hour
				// time into 12-hour time with an AM/PM marker. If parsing fails, the stack trace
				// is printed and the date text is emptied.
				SimpleDateFormat postFormater = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date dateObj = postFormater.parse(data.get(position)
						.getPublished_date());
				SimpleDateFormat newFormat = new SimpleDateFormat(
						"dd-MMM-yyyy hh:mm a");
				holder.mAdPostdate.setText("Published: "
						+ newFormat.format(dateObj));
			} catch (Exception e) {
				e.printStackTrace();
				holder.mAdPostdate.setText("");
			}
		}
		
		String mainCat="";
		String subCat= "";
		// Builds "Main > Sub", with "&amp;" turned into "&". The " > Sub" part is added only when
		// the sub-category name is longer than one character.
		if(data.get(position).getShop_main_category_name()!=null){
			mainCat = data.get(position).getShop_main_category_name().replace("&amp;", "&");
		}
		if(data.get(position).getShop_category_name()!=null){
			if(data.get(position).getShop_category_name().length()>1)
				subCat = " > "+data.get(position).getShop_category_name().replace("&amp;", "&");
		}
		holder.mAdCategory.setText(mainCat + subCat);
		
		//Get the offer (SELL) or wanted (BUY) price
		if(data.get(position).getSold() != 1){
			// These two exact type strings name the price offered or wanted; any other type shows
			// a plain price. The price gets two decimals, so 12.5 shows as "12.50" after the unit.
			if (data.get(position).getShop_type().equals(
					"I want to Sell")) {
				holder.mAdPrice.setText(ctx.getResources().getText(
						R.string.offer_price)
						+ " "
						+ Constants.UNIT
						+ String.format("%.2f", data.get(position).getPrice()));
			} else if (data.get(position).getShop_type()
					.equals("I want to Buy")) {
				holder.mAdPrice.setText(ctx.getResources().getText(
						R.string.wanted_price)
						+ " "
						+ Constants.UNIT
						+ String.format("%.2f", data.get(position).getPrice()));
			} else {
				holder.mAdPrice.setText(ctx.getResources().getText(R.string.price) + " " + Constants.UNIT + String.format("%.2f", data.get(position).getPrice()));
			}
		}else{
			holder.mAdPrice.setText("Sold");
		}
		// Falls back to the fixed placeholder image when there are no photos or when the photo URL
		// is too short.
		if (data.get(position).getShop_photos_count() != 0) {
			if (holder.mAdImage != null && data.get(position).getShop_photo().length()>HTTP_PREFIX_LENGTH) {
				imageLoader.displayImage(data.get(position).getShop_photo(), holder.mAdImage, holder.mProgressBar, options);
			}
			else{
				imageLoader.displayImage("http://www.listings-site.example/images/icons_mobile/no_photo.png", holder.mAdImage, holder.mProgressBar, options);	
			}
		} else {
			imageLoader.displayImage("http://www.listings-site.example/images/icons_mobile/no_photo.png", holder.mAdImage, holder.mProgressBar, options);
		}
		return convertView;
	}

}
