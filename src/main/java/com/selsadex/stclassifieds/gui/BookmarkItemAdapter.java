/*
 * Feeds a list of Bookmark rows into a ListView. Each row shows a checkbox, a title, a posted date
 * and an icon loaded through the shared ImageLoader singleton. A checkbox click writes its checked
 * state back into the row's Bookmark, then shows or hides the button bar of the hosting
 * BookmarkListActivity, depending on whether any bookmark is still checked. setData replaces the
 * list and refreshes the view. Row views are reused through a holder kept in the view's tag.
 */
package com.selsadex.stclassifieds.gui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.Bookmark;

import java.util.ArrayList;

public class BookmarkItemAdapter extends BaseAdapter {

	private ArrayList<Bookmark> data = new ArrayList<Bookmark>();
	private LayoutInflater mInflater; 	
	/**
	 * ImageLoader is a process-wide singleton, and the constructor calls init on it each time an
	 * adapter is built.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Kept so the click listener can cast it to BookmarkListActivity. The adapter must be created
	 * with that activity as its context, or a checkbox click throws a ClassCastException.
	 */
	private Context context;
	
	public BookmarkItemAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		data = new ArrayList<Bookmark>();
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUrl(R.drawable.stub)
			.cacheInMemory()
			.cacheOnDisc()
			.build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		this.context = context;
	}

	public void setData(ArrayList<Bookmark> data) {
		// The list is stored by reference, so the Bookmark objects whose flags the checkboxes set
		// are the same ones the caller holds.
		this.data = data;
		this.notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {	
		// getItem returns data.get(position), so position must lie in 0..getCount()-1.
		final Bookmark bookmark = (Bookmark) getItem(position);
		BookmarkViewHolder holder;
		Log.v("Bookmark","Position: "+position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bookmark_itemrow, null);
			holder = new BookmarkViewHolder();
			holder.cbBookmarkItem = (CheckBox) convertView.findViewById(R.id.cbBookmarkItem);
			holder.mBookmarkTitle = (TextView) convertView.findViewById(R.id.txtBookmarkTitle);
			holder.mBookmarkPostedDate = (TextView) convertView.findViewById(R.id.txtBookmarkPostedDate);
			holder.mBookmarkImage = (ImageView) convertView.findViewById(R.id.imgBookmarkItem);
			holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.prgbar);
			convertView.setTag(holder);
		} else {
			holder = (BookmarkViewHolder) convertView.getTag();
		}
		 // A new listener is set on every bind and replaces the one left from the row's previous
		 // item. This makes a recycled checkbox update the bookmark at its current position.
		 holder.cbBookmarkItem.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	CheckBox cb = (CheckBox) v;
		    	
		    	Log.v("Bookmark","Position: "+position+" "+cb.isChecked());
		    	
		    	data.get(position).setChecked(cb.isChecked());
		    	
		    	BookmarkListActivity bookMarkActivity = (BookmarkListActivity) context;
		    	
		    	// Stops at the first checked bookmark. The bar stays visible while at least one
		    	// bookmark is checked: unchecking one of two checked rows leaves it shown, and
		    	// unchecking the last one hides it.
		    	boolean isChecked = false;
		    	
		    	for(Bookmark bm:data){
		    		if(bm.isChecked()){
		    			Log.v("Bookmark","Set "+bm.getId());
		    			isChecked = true;
		    			break;
		    		}
		    	}
		    	
		    	if(isChecked){
		    		bookMarkActivity.getLlBookmarkBtn().setVisibility(View.VISIBLE);
		    	}else{
		    		bookMarkActivity.getLlBookmarkBtn().setVisibility(View.GONE);
		    	}
		     }
		  });
		// setChecked does not fire an OnClickListener, so restoring the box state while binding
		// does not change the stored flag or the bar.
		holder.cbBookmarkItem.setTag(bookmark);
		holder.cbBookmarkItem.setChecked(bookmark.isChecked());
		holder.mBookmarkTitle.setText(bookmark.getTitle());
		holder.mBookmarkPostedDate.setText(bookmark.getPostedDate());
		
		// A null or empty local path falls back to a fixed no-photo URL. A non-empty path is
		// loaded only when the row layout has the image view.
		if(data.get(position).getIconLocalPath() !=null && data.get(position).getIconLocalPath().length()>0){
			Log.d("null roi","mAdImage not null "+data.get(position).getIconLocalPath());
			if(holder.mBookmarkImage!=null){
				imageLoader.displayImage(data.get(position).getIconLocalPath(), holder.mBookmarkImage, holder.mProgressBar, options);
			}
			else{
				Log.d("null roi","mAdImage null");
			}
		} 
		else{
			imageLoader.displayImage("http://www.listings-site.example/images/icons_mobile/no_photo.png", holder.mBookmarkImage, holder.mProgressBar, options);
		}
		
		return convertView;
	}
	/**
	 * Holds a row's child views so a recycled row skips the findViewById lookups. getView fills it
	 * through the no-argument constructor.
	 */
	static class BookmarkViewHolder {
		TextView mBookmarkTitle;
		TextView mBookmarkPostedDate;
		ImageView mBookmarkImage;
		ProgressBar mProgressBar;
		CheckBox cbBookmarkItem;
		
		public BookmarkViewHolder(){}
		
		public BookmarkViewHolder(TextView txtTitle, TextView txtPostedDate, ImageView imgBookmark, CheckBox checkBox) {
			super();
			this.cbBookmarkItem = checkBox;
			this.mBookmarkTitle = txtTitle;
			this.mBookmarkPostedDate = txtPostedDate;
			this.mBookmarkImage = imgBookmark;
		}

		public CheckBox getCheckBox() {
			return cbBookmarkItem;
		}

		public void setCheckBox(CheckBox checkBox) {
			this.cbBookmarkItem = checkBox;
		}

		public TextView getTitle() {
			return mBookmarkTitle;
		}

		public void setTitle(TextView txtTitle) {
			this.mBookmarkTitle = txtTitle;
		}

		public TextView getPostedDate() {
			return mBookmarkPostedDate;
		}

		public void setPostedDate(TextView txtPostedDate) {
			this.mBookmarkPostedDate = txtPostedDate;
		}

		public ImageView getImageBookmark() {
			return mBookmarkImage;
		}

		public void setImageBookmark(ImageButton imgBookmark) {
			this.mBookmarkImage = imgBookmark;
		}

	}
}
