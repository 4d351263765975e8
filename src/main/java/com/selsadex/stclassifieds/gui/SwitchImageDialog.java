/*
 * Shows a list of image locations as a swipeable, zoomable gallery inside a dialog, with an
 * "n/total" counter and a Done button that closes it. Callers must pass the list through setImages
 * before the dialog is created, because onCreate reads it to build the counter, the swipe hint and
 * the pager adapter. The nested adapter inflates one page per entry. It loads strings containing
 * "http" through the shared image loader with memory and disk caching, and sets any other string
 * directly on the view as a URI. Arrow images are hidden at the ends of the list.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelrezo.android.libs.gui.HackyViewPager;
import com.selsadex.stclassifieds.R;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SwitchImageDialog extends Dialog {

	private DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Starts empty, so if setImages is never called the counter reads "1/0" and the swipe hint is
	 * hidden.
	 */
	ArrayList<String> images = new ArrayList<String>();
	private Context mContext;
	
	public SwitchImageDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUrl(R.drawable.stub)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		// Configures the process-wide loader singleton with default settings for this context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	/**
	 * Keeps the caller's list itself, not a copy, and the adapter shares the same reference, so
	 * the list must be filled before onCreate runs.
	 */
	public void setImages(ArrayList<String> images){
		this.images = images;
	}
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);    
	    // Android requires window features to be requested before setContentView, so this order
	    // must stay.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.switch_image);
	    
	    final TextView txtCurrentImageID = (TextView) findViewById(R.id.txtImageNumber);
	    // The pager opens on page 0, so the counter starts at one; with three images it reads
	    // "1/3".
	    txtCurrentImageID.setText("1/" + images.size());
	
	    HackyViewPager pager = (HackyViewPager) findViewById(R.id.gallery);

	      ImagePagerAdapter imgAdapter = new ImagePagerAdapter(mContext);
	      imgAdapter.setData(images);
	      pager.setAdapter(imgAdapter);
	      pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
	
				}

				@Override
				public void onPageSelected(int pos) {
					// pos is zero-based and pos+1 is added as integers before string
					// concatenation, so selecting the third of three pages gives "3/3".
					txtCurrentImageID.setText(pos+1 + "/" + images.size());
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
		  });
	      
	      Button btnDone = (Button)findViewById(R.id.btnViewPostAdImg);
	      btnDone.setOnClickListener(mOnClickDoneListener);
	      
	      TextView txtHint = (TextView) findViewById(R.id.txtSwipeHint);
	      // The swipe hint only makes sense when there is another page to swipe to.
	      if(images.size()>1){
	    	  txtHint.setVisibility(View.VISIBLE);
	      }else{
	    	  // INVISIBLE rather than GONE keeps the hint's space in the layout.
	    	  txtHint.setVisibility(View.INVISIBLE);
	      }
	  }
	  private View.OnClickListener mOnClickDoneListener = new View.OnClickListener(){
		  @Override
		  public void onClick(View v){
			   dismiss();
		  }
	  };
	  /**
	   * Builds each gallery page on demand from the list given to setData; the page view itself is
	   * used as the key object, which destroyItem and isViewFromObject rely on.
	   */
	  static class ImagePagerAdapter extends PagerAdapter {
		  private ArrayList<String> mImages = new ArrayList<String>();
		  Context mContext;
		  protected ImageLoader imageLoader = ImageLoader.getInstance();
		  private DisplayImageOptions options;
		  
		  private LayoutInflater mInflater;
		  public ImagePagerAdapter(Context context) {
			  this.mInflater = LayoutInflater.from(context);
			  mContext = context;
			  options = new DisplayImageOptions.Builder()
								.showImageForEmptyUrl(R.drawable.stub)
								.cacheInMemory()
								.cacheOnDisc()
								.build();
			  imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		  }
		  public void setData(ArrayList<String> uriList){
			  mImages = uriList;
		  }
		    @Override
		    public int getCount() {
		    	return mImages.size();
		    }

		   
		    public Object getItem(int position) {
		        return position;
		    }
		    public long getItemId(int position) {
		        return position;
		    }		    
		    /**
		     * Older overload taking a View: it builds the same page as the ViewGroup version, also
		     * makes the frame background transparent, and casts root to ViewPager, so root must be
		     * one.
		     */
		    @Override
		    public Object instantiateItem(View root, int position) {

		    	View holderView = LayoutInflater.from(mContext).inflate(
		    		 	R.layout.image_item, null);

				ImageView imgLeft = (ImageView) holderView.findViewById(R.id.btnImageLeft);
				ImageView imgMain = (ImageView) holderView.findViewById(R.id.imageMain);
				ImageView imgRight = (ImageView) holderView.findViewById(R.id.btnImageRight);
				FrameLayout frameMain = (FrameLayout)holderView.findViewById(R.id.frm_main_img);
				ProgressBar prgbar = (ProgressBar)holderView.findViewById(R.id.prgbar);
		    	
		    	// mContext is cast to Activity here, so the adapter must be created with an
		    	// Activity context or this throws ClassCastException.
		    	DisplayMetrics displaymetrics = new DisplayMetrics();
				((Activity) mContext).getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);
				
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;
				// Gives the frame about a fifth of the screen width, four fifths of its height and
				// a weight of 8; on a 1080x1920 screen that is 1080-864=216 by 1920-384=1536
				// pixels.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - (int)(width*0.8), height - (int)(height*0.2), 8f);
				frameMain.setLayoutParams(params);
				frameMain.setBackgroundColor(Color.TRANSPARENT);
				
				// Attaches pinch-zoom handling to the main image; update() below refreshes it
				// after the image has been set.
				PhotoViewAttacher attacher = new PhotoViewAttacher(imgMain);
				// Any string containing "http" anywhere goes to the caching loader with the
				// progress bar; anything else, such as a content URI, is set directly.
				if(mImages.get(position).contains("http")){
					imageLoader.displayImage( mImages.get(position), imgMain , prgbar, options);
				}else{
					imgMain.setImageURI(Uri.parse(mImages.get(position)));
				}
				// With a single image, position 0 is both first and last, so both arrows end up
				// hidden.
				if(position == mImages.size() -1){
					imgRight.setVisibility(View.INVISIBLE);
				}
				if(position == 0){
					imgLeft.setVisibility(View.INVISIBLE);
				}
				attacher.update();
		        ((ViewPager) root).addView(holderView, 0);
		        return holderView;
		    }		   
		    

		    @Override
		    public View instantiateItem(ViewGroup container, int position) {
		    	View holderView = LayoutInflater.from(mContext).inflate(
			    		R.layout.image_item, null);
		    	ImageView imgLeft = (ImageView) holderView.findViewById(R.id.btnImageLeft);
				ImageView imgMain = (ImageView) holderView.findViewById(R.id.imageMain);
				ImageView imgRight = (ImageView) holderView.findViewById(R.id.btnImageRight);
				FrameLayout frameMain = (FrameLayout)holderView.findViewById(R.id.frm_main_img);
				ProgressBar prgbar = (ProgressBar)holderView.findViewById(R.id.prgbar);
	    	
	    	DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			
			int height = displaymetrics.heightPixels;
			int width = displaymetrics.widthPixels;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - (int)(width*0.8), height - (int)(height*0.2), 8f);
			frameMain.setLayoutParams(params);
			
			PhotoViewAttacher attacher = new PhotoViewAttacher(imgMain);
			if(mImages.get(position).contains("http")){
				imageLoader.displayImage( mImages.get(position), imgMain , prgbar, options);
			}else{
				imgMain.setImageURI(Uri.parse(mImages.get(position)));
			}
			if(position == mImages.size() -1){
				imgRight.setVisibility(View.INVISIBLE);
			}
			if(position == 0){
				imgLeft.setVisibility(View.INVISIBLE);
			}
			attacher.update();
	        container.addView(holderView, 0);
	        return holderView;
		        
		    }
		    @Override
		    public void destroyItem(ViewGroup container, int position, Object object) {
		        // The object is the page view returned by instantiateItem, so it can be removed
		        // directly.
		        container.removeView((View) object);
		    }
		    
		    @Override
		    public boolean isViewFromObject(View view, Object object) {
		        return view == object;
		    }

		}
}
