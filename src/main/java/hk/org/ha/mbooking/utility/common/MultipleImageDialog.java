/*
 * Full-screen dialog that shows stored pages as zoomable images with a row of selectable
 * thumbnails. The constructor inflates the layout, picks the close icon and stretches the window.
 * The caller must fill pageNumbers, for example through initPageNumbers, before the dialog is
 * first shown, because onCreate starts an AsyncTask that loads only the pages in that list. The
 * background step copies each page out of ImageFileStore, decodes it, pairs it with a description
 * and calls removeImage. The UI step then shows the first page, builds the thumbnails and wires
 * the close button.
 */
package hk.org.ha.mbooking.utility.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.mBookingTouchImageView;

import java.io.File;
import java.util.ArrayList;

public class MultipleImageDialog extends Dialog {
	
	private Context context;
	private ImageFileStore imageStore;
	private ImageProcessor bitmapLoader;
	mBookingTouchImageView imageView;
	LinearLayout thumbnailLayout;
	LinearLayout contentLayout;
	ProgressBar progressBar;
	TextView descriptionView;
	/**
	 * Parallel lists: the bitmap and description at one index belong to the same page and the same
	 * thumbnail position. They are filled on the background thread and read after onPostExecute.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	ArrayList<String> descriptions = new ArrayList<String>();
	/**
	 * Empty by default, so nothing loads unless pages are added before onCreate runs.
	 */
	ArrayList<Integer> pageNumbers = new ArrayList<Integer>();
	/**
	 * Controls only the visibility of the thumbnail strip after loading. INVISIBLE still keeps the
	 * strip's space.
	 */
	Boolean showThumbnails = true;
	
	public MultipleImageDialog(Context context, int type) {
		super(context);
		this.context = context;
		this.bitmapLoader = new ImageProcessor(this.context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_m_booking_dialog_multiple_layout);
		ImageButton closeBtn = (ImageButton) findViewById(R.id.ibtn_dialogClose);
		// Type 1 and type 2 each choose their own close icon. Any other value keeps the icon from
		// the layout.
		if (type == 1) {
			closeBtn.setImageResource(R.drawable.btn_submit_close);
		} else if (type == 2)
			closeBtn.setImageResource(R.drawable.btn_enquiry_close);
		descriptionView =  (TextView) findViewById(R.id.tv_imageDescription);
		imageView = (mBookingTouchImageView) findViewById(R.id.iv_previewReferralImage);
		thumbnailLayout = (LinearLayout) findViewById(R.id.ll_thumbnail);
		contentLayout = (LinearLayout) findViewById(R.id.multiple_ll);
		progressBar = (ProgressBar) findViewById(R.id.multiple_pb);
		
		// The current window attributes are copied first, so only width and height change and the
		// dialog fills the screen.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		
	}
	
	/**
	 * Appends pages 1 to 6. Calling it again adds each number a second time.
	 */
	public void initPageNumbers() {
		for (int i = 1; i <= 6; i++)
			pageNumbers.add(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.imageStore = new ImageFileStore(1, context);
		AsyncTask<Void, Void, Void> loadThumbnails = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// The content stays hidden behind the progress bar until onPostExecute reverses
				// both.
				progressBar.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				if (pageNumbers.size() > 0) {
					for (int i = 0; i < pageNumbers.size(); i ++) {
						// Each page is selected and then copied to the store's own file path. Only
						// pages whose file exists afterwards add a bitmap and a description
						// together, so missing pages are skipped without breaking the index
						// pairing.
						imageStore.selectImage(pageNumbers.get(i));
						File tmpFile = imageStore.getImageFile();
						imageStore.copyImageTo(pageNumbers.get(i),tmpFile.getAbsolutePath());
						if (tmpFile.exists()) {
							Bitmap bitmap = ImageProcessor.decodeSampledBitmap(tmpFile.getAbsolutePath(), 1200, 1920);
							bitmaps.add(bitmap);
							String description = "";
							// A page number outside 1 to 6 gets an empty description but still
							// keeps its bitmap slot.
							switch(pageNumbers.get(i)) {
								case 1:
									description = context.getString(R.string.verify_form_d_hkid);
									break;
								case 2:
									description = context.getString(R.string.verify_form_d_address);
									break;
								case 3:
									description = context.getString(R.string.verify_form_d_referral_letter1);
									break;
								case 4:
									description = context.getString(R.string.verify_form_d_referral_letter2);
									break;
								case 5:
									description = context.getString(R.string.verify_form_d_referral_letter3);
									break;
								case 6:
									description = context.getString(R.string.verify_form_d_referral_letter4);
									break;
							}
							
							descriptions.add(description);
							// The page is removed from the store once it has been decoded.
							imageStore.removeImage(pageNumbers.get(i));
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// With no pages loaded, the image and thumbnails stay empty, but the close button
				// is still wired and the content is still shown.
				if (bitmaps.size() > 0) {
					descriptionView.setText(descriptions.get(0));
					imageView.setImageBitmap(bitmaps.get(0));
					// Thumbnail i shows bitmaps[i], and the first one starts highlighted in cyan
					// to match the page shown.
					for (int i = 0; i < bitmaps.size(); i ++) {
						ImageView imageChild = new ImageView(context);
						imageChild.setImageBitmap(bitmapLoader.createThumbnail(bitmaps.get(i)));
						imageChild.setAdjustViewBounds(true);
						imageChild.setPadding(12, 12, 12, 12);
						if (i == 0)
							imageChild.setBackgroundColor(Color.CYAN);
						
						thumbnailLayout.addView(imageChild);
						
						// A final copy of the loop index is needed for the listener to capture it.
						final int at = i;
						imageChild.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Zoom is reset before the swap so the new page does not open at
								// the previous page's zoom.
								imageView.resetZoom();
								imageView.setImageBitmap(bitmaps.get(at));
								descriptionView.setText(descriptions.get(at));
								int childCount = thumbnailLayout.getChildCount();
								// Every thumbnail goes back to white before the clicked one is
								// highlighted, so only one is ever cyan, and padding stays at 12.
								for (int j = 0; j < childCount; j++) {
									View v = thumbnailLayout.getChildAt(j);
									v.setBackgroundColor(Color.WHITE);
									v.setPadding(12, 12, 12, 12);
								}
								arg0.setBackgroundColor(Color.CYAN);
								arg0.setPadding(12, 12, 12, 12);
							}
							
						});
					}
				}
				// The close button works whether or not any page loaded.
				ImageButton btn = (ImageButton) findViewById(R.id.ibtn_dialogClose);
				btn.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View view) {
						// After dismissing, the lists are cleared to drop the bitmap references,
						// and garbage collection is requested.
						dismiss();
						bitmaps.clear();
						descriptions.clear();
						System.gc();
					}
				});
				if (showThumbnails == true)
					thumbnailLayout.setVisibility(View.VISIBLE);
				else
					thumbnailLayout.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				contentLayout.setVisibility(View.VISIBLE);
			}
		};
		loadThumbnails.execute();
	}
}
