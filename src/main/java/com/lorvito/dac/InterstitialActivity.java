/*
 * Shows an interstitial reward-video wall with up to three ad slots over an optional template
 * background image. onCreate builds every view in code and sizes it from a scale derived from
 * screen width. It uses a stacked portrait layout or a one-over-two landscape layout, chosen from
 * the orientation extra of the launching intent. Slots are filled at once from a preference-cached
 * ad list, or the work is handed to loader tasks on a shared cached thread pool; images likewise
 * come from cache files or are passed to loaders along with target view ids. A tap on a slot
 * checks the network, reports failures to the ad listener, or posts a full-screen starter and
 * closes. Closing sets two flags and runs onBackPressed, where teardown happens.
 */
package com.lorvito.dac;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvito.dac.ad.display.VideoAdInfo;
import com.lorvito.dac.ad.model.AdModel;
import com.lorvito.dac.ad.o.LorvitoAd;
import com.lorvito.dac.ad.o.LorvitoAdListener;
import com.lorvito.dac.core.AdUtils;
import com.lorvito.dac.util.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is itself the click listener for the slot images and play icons, while the close
 * button gets a separate InterstitialCloseClickListener.
 */
public class InterstitialActivity extends Activity implements OnClickListener {
	private RelativeLayout rootLayout;
	private RelativeLayout adContainer;
	private RelativeLayout slotsContainer;
	private TextView titleText;
	private TextView subtitleText;
	private RelativeLayout slot1Layout;
	private RelativeLayout slot2Layout;
	private RelativeLayout slot3Layout;
	private TextView slot1Title;
	private TextView slot1Rating;
	private ImageView slot1Image;
	private ImageView slot1Icon;
	private TextView slot2Title;
	private TextView slot2Rating;
	private ImageView slot2Image;
	private ImageView slot2Icon;
	private TextView slot3Title;
	private TextView slot3Rating;
	private ImageView slot3Image;
	private ImageView slot3Icon;
	/**
	 * Cached pool that creates threads as tasks arrive; every image, template and ad-list loader
	 * in this class is submitted here, and it is shut down only in the teardown branch of
	 * onBackPressed.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private ImageView closeButton;
	private RelativeLayout slot1Overlay;
	private RelativeLayout slot2Overlay;
	private RelativeLayout slot3Overlay;
	/**
	 * Keys are "slot_ad_1", "slot_ad_2", ... assigned by storeSlotAds in list order; fillSlots and
	 * handleSlotClick read only the first three keys.
	 */
	Map<String,AdModel> adSlots = new HashMap<String,AdModel>(); 
	/**
	 * Cache directory for the close image, template background and play icon; slot thumbnails use
	 * imageDir instead. Both are read once when the activity object is constructed.
	 */
	private String baseDir = AdUtils.getResourceDir();
	private String imageDir = AdUtils.getVideoDirectory();
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, and
	 * is used to post the full-screen starter after the current click returns.
	 */
	final Handler handler = new Handler();
	/**
	 * Added to the ad container as GONE; nothing in this class makes it visible again.
	 */
	TextView noAdText;
	
	/**
	 * Alpha from 0 to 255 for the template background, so 200 is about 78 percent opaque; each
	 * orientation branch sets its own value before the background is applied.
	 */
	int overlayAlpha = 200;
	/**
	 * Read by onBackPressed to decide whether AdUtil.clearAdListener runs; closeAd overwrites it
	 * on each close.
	 */
	private boolean clearListenerOnExit = true;
	
	/**
	 * Gate for onBackPressed: a plain back press does nothing until closeAd sets this to true.
	 */
	private boolean finishRequested = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isPortraitAd = true;
		Intent intent = getIntent();
		if (intent != null) {
			// SCREEN_ORIENTATION_BEHIND is the fallback when the extra is missing, and whichever
			// value arrives is requested for this activity as is.
			int orientation = intent.getIntExtra("behind_orientation", ActivityInfo.SCREEN_ORIENTATION_BEHIND);
			setRequestedOrientation(orientation);
			// Only SCREEN_ORIENTATION_LANDSCAPE selects the landscape layout; portrait, BEHIND and
			// any other value such as a sensor or reverse mode all build the portrait layout. A
			// null intent keeps portrait and leaves the requested orientation untouched.
			if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				isPortraitAd = true;
			}else if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				isPortraitAd = false;
			}else{
				isPortraitAd = true;
			}
		}
		
		rootLayout = new RelativeLayout(this);
		// Fixed view ids are needed because the RelativeLayout rules (BELOW, ABOVE, ALIGN_LEFT),
		// findViewById and the switch in onClick all look views up by these numbers, so any change
		// must be made in all of those places together.
		rootLayout.setId(201601);
		adContainer = new RelativeLayout(this);
		adContainer.setId(201602);
		
		// Scales x and y from 0 to 1 around the horizontal centre and top edge. The container grows
		// downward from its top centre over 120 ms.
		ScaleAnimation scaleAnimation = new ScaleAnimation( 0, 1, 0, 1, Animation.RELATIVE_TO_SELF , 0.5f, Animation.RELATIVE_TO_SELF, 0);
		scaleAnimation.setDuration(120);
        this.adContainer.setAnimation(scaleAnimation);
        scaleAnimation.start();
		
		closeButton = new ImageView(this);
		// Id 201621 is the target that loadImageIntoView uses for the close image near the end of
		// onCreate.
		closeButton.setId(201621);
		
		noAdText = new TextView(this);
        noAdText.setId(201636);
        noAdText.setTextColor(Theme.PRIMARY_COLOR);
        noAdText.setText("No ad available now!");
        // Built and added to the layout in both orientations, but it starts GONE.
        noAdText.setVisibility(View.GONE);
		
		titleText = new TextView(this);
		titleText.setId(201604);
		titleText.setTextColor(Color.WHITE);
		// Both header lines append AdUtils.getCurrencyName to fixed text, so the currency name
		// must be available before the layout is built.
		titleText.setText("赚取" + AdUtils.getCurrencyName());
		subtitleText = new TextView(this);
		subtitleText.setId(201605);
		subtitleText.setTextColor(Color.WHITE);
		subtitleText.setText("点击观看视频获取免费" + AdUtils.getCurrencyName());
		
		slotsContainer = new RelativeLayout(this);
		slotsContainer.setId(201603);
		slot1Layout = new RelativeLayout(this);
		slot1Layout.setId(201606);
		slot2Layout = new RelativeLayout(this);
		slot2Layout.setId(201607);
		slot3Layout = new RelativeLayout(this);
		slot3Layout.setId(201608);
		
		slot1Title = new TextView(this);
		slot1Title.setId(201609);
		slot1Title.setTextColor(Theme.PRIMARY_COLOR);
		slot1Title.setSingleLine(true);
		slot1Rating = new TextView(this);
		slot1Rating.setId(201610);
		slot1Rating.setTextColor(Theme.PRIMARY_COLOR);
		
		// Each overlay is a frame in the theme color that holds the slot image and play icon; it
		// stays INVISIBLE until fillSlots finds an ad for that slot, so empty slots show nothing
		// but their blank text views.
		slot1Overlay = new RelativeLayout(this);
		slot1Overlay.setId(201622);
		slot1Overlay.setBackgroundColor(Theme.PRIMARY_COLOR);
		slot1Overlay.setVisibility(View.INVISIBLE);
		
		slot1Image = new ImageView(this);
		slot1Image.setId(201611);
		slot1Icon = new ImageView(this);
		slot1Icon.setId(201612);
		
		slot2Title = new TextView(this);
		slot2Title.setId(201613);
		slot2Title.setTextColor(Theme.PRIMARY_COLOR);
		slot2Title.setSingleLine(true);
		slot2Rating = new TextView(this);
		slot2Rating.setId(201614);
		slot2Rating.setTextColor(Theme.PRIMARY_COLOR);
		
		slot2Overlay = new RelativeLayout(this);
		slot2Overlay.setId(201623);
		slot2Overlay.setBackgroundColor(Theme.PRIMARY_COLOR);
		slot2Overlay.setVisibility(View.INVISIBLE);
		
		slot2Image = new ImageView(this);
		slot2Image.setId(201615);
		slot2Icon = new ImageView(this);
		slot2Icon.setId(201616);
		
		slot3Title = new TextView(this);
		slot3Title.setId(201617);
		slot3Title.setTextColor(Theme.PRIMARY_COLOR);
		slot3Title.setSingleLine(true);
		slot3Rating = new TextView(this);
		slot3Rating.setId(201618);
		slot3Rating.setTextColor(Theme.PRIMARY_COLOR);
		
		slot3Overlay = new RelativeLayout(this);
		slot3Overlay.setId(201624);
		slot3Overlay.setBackgroundColor(Theme.PRIMARY_COLOR);
		slot3Overlay.setVisibility(View.INVISIBLE);
		
		slot3Image = new ImageView(this);
		slot3Image.setId(201619);
		slot3Icon = new ImageView(this);
		slot3Icon.setId(201620);

		// Runs before computeScale, which reads the screen width and density from AdUtils.
		AdUtils.initDisplay(this);
		
		// Both branches build the same widget tree with different sizes and positions; only the
		// slot arrangement and the numeric constants differ.
		if (isPortraitAd) {
			RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			rootLayout.setLayoutParams(bgParams);
			
			setBackgroundCompat(rootLayout, null);
            
			overlayAlpha = 200;
			
			// Text sizes are scaled before any view is attached, so the first layout pass already
			// uses them.
			float scale = computeScale(true);
			applyTextScale(scale, true);
			
			// Each size is a base value times scale, rounded by adding 0.5 before truncation: with
			// scale 0.9, 308 becomes 277.2 + 0.5 = 277.7, giving 277, and 480 becomes 432.5,
			// giving 432.
			int adWidth = (int) (308 * scale + 0.5F);
			int adHeight = (int) (480 * scale + 0.5F);
			int closeSize = (int) (25 * scale + 0.5F);
			int closeTopMargin = (int) (18 * scale + 0.5F);
			int titleBottomMargin = (int) (6 * scale + 0.5F);
			int slotsLayoutBottom = (int) (45 * scale + 0.5F);
			int slotLayoutHeight = (int) (122 * scale + 0.5F);
			int slotImgWidth = (int) (160 * scale + 0.5F);
			int slotImgHeight = (int) (90 * scale + 0.5F);
			// The overlay is 4 larger than the image on each axis, and the image is centered in
			// it, which leaves a 2-unit theme-color frame on every side.
			int slotImgOverlayLayoutWidth = slotImgWidth + 4;
			int slotImgOverlayLayoutHeight = slotImgHeight + 4;
			// The column is 20 wider than an image: with scale 1 it is 180 wide and 3 × 122 = 366
			// tall for the three stacked slots.
			int slotWidth = slotImgWidth + 20; 
			int slotsLayoutHeight = slotLayoutHeight * 3;
			int slotIconSize = (int) (36 * scale + 0.5F);
			int slotTextWidth = (int) (105 * scale + 0.5F);
			
			// These sizes go through AdUtils.dpToPx before use, so the constants above are treated
			// as dp values.
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				AdUtils.dpToPx(adWidth), AdUtils.dpToPx(adHeight));
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rootLayout.addView(adContainer, adParams);
			
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(closeSize), AdUtils.dpToPx(closeSize));
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			closeParams.setMargins(0,AdUtils.dpToPx(closeTopMargin),AdUtils.dpToPx(closeTopMargin),0);
			adContainer.addView(closeButton, closeParams);
			
			RelativeLayout.LayoutParams noAdParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			noAdParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			adContainer.addView(noAdText, noAdParams);
			
			RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			topParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			topParams.setMargins(0,AdUtils.dpToPx(closeTopMargin),0,AdUtils.dpToPx(titleBottomMargin));
			adContainer.addView(titleText, topParams);

			RelativeLayout.LayoutParams subTopParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Rule target 201604 is titleText, so the subtitle sits directly under the title.
			subTopParams.addRule(RelativeLayout.BELOW, 201604);
			subTopParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			adContainer.addView(subtitleText, subTopParams);
			
			RelativeLayout.LayoutParams adParentParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotWidth), AdUtils.dpToPx(slotsLayoutHeight));
			adParentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			adParentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// Bottom margin lifts the slot column above the bottom edge of the ad container.
			adParentParams.setMargins(0, 0, 0, AdUtils.dpToPx(slotsLayoutBottom));
			adContainer.addView(slotsContainer, adParentParams);

			RelativeLayout.LayoutParams adLeftParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(slotLayoutHeight));
			adLeftParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// With no vertical rule this slot sits at the top of the column; the next two chain
			// under it by id.
			slotsContainer.addView(slot1Layout, adLeftParams);
			
			RelativeLayout.LayoutParams adCenterParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(slotLayoutHeight));
			adCenterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// 201606 is the first slot layout and 201607 the second, giving the top-to-bottom
			// order 1, 2, 3.
			adCenterParams.addRule(RelativeLayout.BELOW, 201606);
			slotsContainer.addView(slot2Layout, adCenterParams);
			
			RelativeLayout.LayoutParams adRightParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(slotLayoutHeight));
			adRightParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			adRightParams.addRule(RelativeLayout.BELOW, 201607);
			slotsContainer.addView(slot3Layout, adRightParams);
			
			RelativeLayout.LayoutParams slot1TitleParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotTextWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
			// 201622 is this slot's overlay; title and rating both sit above it, title flush with
			// its left edge and rating flush with its right edge, in the height left over from the
			// overlay.
			slot1TitleParams.addRule(RelativeLayout.ALIGN_LEFT, 201622);
			slot1TitleParams.addRule(RelativeLayout.ABOVE, 201622);
			slot1Layout.addView(slot1Title, slot1TitleParams);
			
			RelativeLayout.LayoutParams slot1RatingParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			slot1RatingParams.addRule(RelativeLayout.ALIGN_RIGHT, 201622);
			slot1RatingParams.addRule(RelativeLayout.ABOVE, 201622);
			slot1Layout.addView(slot1Rating, slot1RatingParams);
			
			RelativeLayout.LayoutParams slot1OverlayLayoutParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgOverlayLayoutWidth), AdUtils.dpToPx(slotImgOverlayLayoutHeight));
			// The overlay is pinned to the slot's bottom, so with a 122 slot and a 94 overlay at
			// scale 1, 28 remains above it for the title and rating row.
			slot1OverlayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			slot1OverlayLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			slot1Layout.addView(slot1Overlay, slot1OverlayLayoutParams);
			
			RelativeLayout.LayoutParams slot1ImageViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgWidth), AdUtils.dpToPx(slotImgHeight));
			slot1ImageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot1Overlay.addView(slot1Image, slot1ImageViewParams);
			
			RelativeLayout.LayoutParams slot1IconViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotIconSize), AdUtils.dpToPx(slotIconSize));
			// Added after the image, so the play icon draws on top of the thumbnail, centered.
			slot1IconViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot1Overlay.addView(slot1Icon, slot1IconViewParams);
			
			
			RelativeLayout.LayoutParams slot2TitleParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotTextWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
			slot2TitleParams.addRule(RelativeLayout.ALIGN_LEFT, 201623);
			slot2TitleParams.addRule(RelativeLayout.ABOVE, 201623);
			slot2Layout.addView(slot2Title, slot2TitleParams);
			
			RelativeLayout.LayoutParams slot2RatingParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			slot2RatingParams.addRule(RelativeLayout.ALIGN_RIGHT, 201623);
			slot2RatingParams.addRule(RelativeLayout.ABOVE, 201623);
			slot2Layout.addView(slot2Rating, slot2RatingParams);
			
			RelativeLayout.LayoutParams slot2OverlayLayoutParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgOverlayLayoutWidth), AdUtils.dpToPx(slotImgOverlayLayoutHeight));
			slot2OverlayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			slot2OverlayLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			slot2Layout.addView(slot2Overlay, slot2OverlayLayoutParams);
			
			RelativeLayout.LayoutParams slot2ImageViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgWidth), AdUtils.dpToPx(slotImgHeight));
			slot2ImageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot2Overlay.addView(slot2Image, slot2ImageViewParams);
			
			RelativeLayout.LayoutParams slot2IconViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotIconSize), AdUtils.dpToPx(slotIconSize));
			slot2IconViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot2Overlay.addView(slot2Icon, slot2IconViewParams);
			
			
			RelativeLayout.LayoutParams slot3TitleParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotTextWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
			slot3TitleParams.addRule(RelativeLayout.ALIGN_LEFT, 201624);
			slot3TitleParams.addRule(RelativeLayout.ABOVE, 201624);
			slot3Layout.addView(slot3Title, slot3TitleParams);
			
			RelativeLayout.LayoutParams slot3RatingParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			slot3RatingParams.addRule(RelativeLayout.ALIGN_RIGHT, 201624);
			slot3RatingParams.addRule(RelativeLayout.ABOVE, 201624);
			slot3Layout.addView(slot3Rating, slot3RatingParams);
			
			RelativeLayout.LayoutParams slot3OverlayLayoutParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgOverlayLayoutWidth), AdUtils.dpToPx(slotImgOverlayLayoutHeight));
			slot3OverlayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			slot3OverlayLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			slot3Layout.addView(slot3Overlay, slot3OverlayLayoutParams);
			
			RelativeLayout.LayoutParams slot3ImageViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgWidth), AdUtils.dpToPx(slotImgHeight));
			slot3ImageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot3Overlay.addView(slot3Image, slot3ImageViewParams);
			
			RelativeLayout.LayoutParams slot3IconViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotIconSize), AdUtils.dpToPx(slotIconSize));
			slot3IconViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot3Overlay.addView(slot3Icon, slot3IconViewParams);
			
			// The content view is set only after the full tree exists, so the later findViewById
			// calls in onCreate can resolve ids such as 201602 and 201621.
			setContentView(rootLayout);
		} else {
			RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			rootLayout.setLayoutParams(bgParams);
			
			setBackgroundCompat(rootLayout, null);
            
			// Landscape uses a more opaque template background than portrait (235 against 200).
			overlayAlpha = 235;
			
			float scale = computeScale(false);
			applyTextScale(scale, false);
			
			// With scale 1 the container is 528 × 335; the slot image is 144 × 81 and its overlay
			// 148 × 85.
			int adWidth = (int) (528 * scale + 0.5F);
			int adHeight = (int) (335 * scale + 0.5F);
			int closeSize = (int) (25 * scale + 0.5F);
			int closeTopMargin = (int) (18 * scale + 0.5F);
			int titleBottomMargin = (int) (6 * scale + 0.5F);
			int slotsLayoutBottom = (int) (60 * scale + 0.5F);
			int slotLayoutHeight = (int) (113 * scale + 0.5F);
			int slotImgWidth = (int) (144 * scale + 0.5F);
			int slotImgHeight = (int) (81 * scale + 0.5F);
			int slotImgOverlayLayoutWidth = slotImgWidth + 4;
			int slotImgOverlayLayoutHeight = slotImgHeight + 4;
			// Three overlays plus 26 extra: at scale 1 that is 3 × 148 + 26 = 470. If each slot is
			// as wide as its overlay, this leaves 13 between the centered slot and each side slot.
			int slotLayoutWidth = slotImgOverlayLayoutWidth * 3 + 26;
			// One and a half slot heights: 113 × 1.5 = 169.5, +0.5 gives 170. The top slot spans
			// 0–113 and the bottom pair 57–170, so the rows overlap vertically and are kept apart
			// only horizontally.
			int slotsLayoutHeight = (int) (slotLayoutHeight * 1.5F + 0.5F);
			int slotIconSize = (int) (32 * scale + 0.5F);
			int slotTextWidth = (int) (95 * scale + 0.5F);
			
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(adWidth), AdUtils.dpToPx(adHeight));
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rootLayout.addView(adContainer, adParams);
			
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(closeSize), AdUtils.dpToPx(closeSize));
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			closeParams.setMargins(0,AdUtils.dpToPx(closeTopMargin),AdUtils.dpToPx(closeTopMargin),0);
			adContainer.addView(closeButton, closeParams);
			
			RelativeLayout.LayoutParams noAdParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			noAdParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			adContainer.addView(noAdText, noAdParams);
			
			RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			topParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			topParams.setMargins(0,AdUtils.dpToPx(closeTopMargin),0,AdUtils.dpToPx(titleBottomMargin));
			adContainer.addView(titleText, topParams);

			RelativeLayout.LayoutParams subTopParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			subTopParams.addRule(RelativeLayout.BELOW, 201604);
			subTopParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			adContainer.addView(subtitleText, subTopParams);
			
			RelativeLayout.LayoutParams adParentParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotLayoutWidth), AdUtils.dpToPx(slotsLayoutHeight));
			adParentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			adParentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			adParentParams.setMargins(0, 0, 0, AdUtils.dpToPx(slotsLayoutBottom));
			adContainer.addView(slotsContainer, adParentParams);

			// The second slot sits bottom-left, the first top-center, the third bottom-right.
			RelativeLayout.LayoutParams adLeftParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(slotLayoutHeight));
			adLeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			adLeftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			slotsContainer.addView(slot2Layout, adLeftParams);
			
			RelativeLayout.LayoutParams adCenterParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(slotLayoutHeight));
			adCenterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			adCenterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			// Slot 1 is added after slot 2 here, but each slot is positioned only by
			// parent-alignment rules, so the order of addView calls does not affect placement.
			slotsContainer.addView(slot1Layout, adCenterParams);
			
			RelativeLayout.LayoutParams adRightParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(slotLayoutHeight));
			adRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			adRightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			slotsContainer.addView(slot3Layout, adRightParams);
			
			// The inside of each slot (title, rating, overlay, image, icon) is wired the same way
			// as in the portrait branch; only the sizes differ.
			RelativeLayout.LayoutParams slot1TitleParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotTextWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
			slot1TitleParams.addRule(RelativeLayout.ALIGN_LEFT, 201622);
			slot1TitleParams.addRule(RelativeLayout.ABOVE, 201622);
			slot1Layout.addView(slot1Title, slot1TitleParams);
			
			RelativeLayout.LayoutParams slot1RatingParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			slot1RatingParams.addRule(RelativeLayout.ALIGN_RIGHT, 201622);
			slot1RatingParams.addRule(RelativeLayout.ABOVE, 201622);
			slot1Layout.addView(slot1Rating, slot1RatingParams);
			
			RelativeLayout.LayoutParams slot1OverlayLayoutParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgOverlayLayoutWidth), AdUtils.dpToPx(slotImgOverlayLayoutHeight));
			slot1OverlayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			slot1OverlayLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			slot1Layout.addView(slot1Overlay, slot1OverlayLayoutParams);
			
			RelativeLayout.LayoutParams slot1ImageViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgWidth), AdUtils.dpToPx(slotImgHeight));
			slot1ImageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot1Overlay.addView(slot1Image, slot1ImageViewParams);
			
			RelativeLayout.LayoutParams slot1IconViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotIconSize), AdUtils.dpToPx(slotIconSize));
			slot1IconViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot1Overlay.addView(slot1Icon, slot1IconViewParams);
			
			
			RelativeLayout.LayoutParams slot2TitleParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotTextWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
			slot2TitleParams.addRule(RelativeLayout.ALIGN_LEFT, 201623);
			slot2TitleParams.addRule(RelativeLayout.ABOVE, 201623);
			slot2Layout.addView(slot2Title, slot2TitleParams);
			
			RelativeLayout.LayoutParams slot2RatingParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			slot2RatingParams.addRule(RelativeLayout.ALIGN_RIGHT, 201623);
			slot2RatingParams.addRule(RelativeLayout.ABOVE, 201623);
			slot2Layout.addView(slot2Rating, slot2RatingParams);
			
			RelativeLayout.LayoutParams slot2OverlayLayoutParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgOverlayLayoutWidth), AdUtils.dpToPx(slotImgOverlayLayoutHeight));
			slot2OverlayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			slot2OverlayLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			slot2Layout.addView(slot2Overlay, slot2OverlayLayoutParams);
			
			RelativeLayout.LayoutParams slot2ImageViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgWidth), AdUtils.dpToPx(slotImgHeight));
			slot2ImageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot2Overlay.addView(slot2Image, slot2ImageViewParams);
			
			RelativeLayout.LayoutParams slot2IconViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotIconSize), AdUtils.dpToPx(slotIconSize));
			slot2IconViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot2Overlay.addView(slot2Icon, slot2IconViewParams);
			
			
			RelativeLayout.LayoutParams slot3TitleParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotTextWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
			slot3TitleParams.addRule(RelativeLayout.ALIGN_LEFT, 201624);
			slot3TitleParams.addRule(RelativeLayout.ABOVE, 201624);
			slot3Layout.addView(slot3Title, slot3TitleParams);
			
			RelativeLayout.LayoutParams slot3RatingParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			slot3RatingParams.addRule(RelativeLayout.ALIGN_RIGHT, 201624);
			slot3RatingParams.addRule(RelativeLayout.ABOVE, 201624);
			slot3Layout.addView(slot3Rating, slot3RatingParams);
			
			RelativeLayout.LayoutParams slot3OverlayLayoutParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgOverlayLayoutWidth), AdUtils.dpToPx(slotImgOverlayLayoutHeight));
			slot3OverlayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			slot3OverlayLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			slot3Layout.addView(slot3Overlay, slot3OverlayLayoutParams);
			
			RelativeLayout.LayoutParams slot3ImageViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotImgWidth), AdUtils.dpToPx(slotImgHeight));
			slot3ImageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot3Overlay.addView(slot3Image, slot3ImageViewParams);
			
			RelativeLayout.LayoutParams slot3IconViewParams = new RelativeLayout.LayoutParams(
					AdUtils.dpToPx(slotIconSize), AdUtils.dpToPx(slotIconSize));
			slot3IconViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			slot3Overlay.addView(slot3Icon, slot3IconViewParams);
			
			setContentView(rootLayout);
		}

		// The close image is cached in baseDir as interstitial_close.png and shown from the file
		// when present; otherwise a loader task gets the URL and view id 201621.
		loadImageIntoView("https://cdn.example/resource/close_w.png", baseDir, "interstitial_close.png", 201621);
		
		int templateId = AdUtils.getConfig().getTemplateId();
		// URL and cache file name both depend on the configured template id and the orientation,
		// so portrait and landscape templates are cached under separate names as AdUtil returns
		// them.
		String templateImgUrl = AdUtil.getTemplateUrl(templateId, isPortraitAd);
		String fileName = AdUtil.getTemplateFileName(templateId, isPortraitAd);
		// The path is plain string concatenation, so baseDir must already end with a separator for
		// the file to be found.
		if (AdUtil.fileExists(baseDir+fileName)) {
			Bitmap adBitmap = BitmapFactory.decodeFile(baseDir+fileName);
			// A file that exists but fails to decode yields null, and the container then keeps no
			// background.
			if (adBitmap != null) {
				// 201602 is adContainer; the template image becomes its background, not the
				// window's.
				RelativeLayout adPlaceLayout = findViewById(201602);
				if(adPlaceLayout != null) {
					BitmapDrawable adBitmapDrawable = new BitmapDrawable(getResources(), adBitmap);
					setBackgroundCompat(adPlaceLayout, adBitmapDrawable);
					// Alpha is applied to the drawable that was just set, so it must come after
					// setBackgroundCompat.
					adPlaceLayout.getBackground().setAlpha(overlayAlpha);
				}
			}
		}else{
			// With no cached file and an empty URL, the container keeps no template background.
			if (!AdUtil.isEmpty(templateImgUrl)) {
				// The loader task receives the activity, file location, URL and container id
				// 201602.
				executor.submit(new InterstitialLayoutLoader(this, baseDir, fileName, templateImgUrl, 201602));
			}
		}

		if (closeButton != null) {
				closeButton.setOnClickListener(new InterstitialCloseClickListener(this));/* close ad */
		}
		
		// A non-empty cached ad list in preferences lets the slots fill synchronously during
		// onCreate.
		String videos = AdUtils.getPrefs().getString("Interstitial-videos", null);
		List<AdModel> videoWall = null;
		if(!AdUtil.isEmpty(videos)){
			videoWall = AdUtil.parseAds(videos);
		}
		// Only a null list triggers the background loader; an empty parsed list clears the slots,
		// and fillSlots then shows none of them.
		if (videoWall != null) {
			storeSlotAds(videoWall);
			fillSlots();
		} else {
			executor.submit(new InterstitialVideoWallLoader(this));
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// A back press is ignored until closeAd has set finishRequested.
		if(finishRequested){
			// Activity.onBackPressed finishes the activity; the cleanup below runs in the same
			// call.
			super.onBackPressed();
			if (clearListenerOnExit) {
				AdUtil.clearAdListener();
			}
			
			if (this.adContainer != null) {
				try {
					// The cast throws if the background is some other drawable type, and the catch
					// swallows that; a container with no background gives null and skips
					// recycling.
					BitmapDrawable bitmapDrawable = (BitmapDrawable)this.adContainer.getBackground();
					if (bitmapDrawable != null) {
						// Detached first: the window still draws during the exit animation.
						this.adContainer.setBackgroundDrawable(null);
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap != null && (!bitmap.isRecycled())) {
							bitmap.recycle();
						}
					}
				} catch (Exception ex) {
				}
			}
			
			// After shutdown the executor accepts no new tasks, while tasks already submitted may
			// still run.
			adSlots.clear();
			executor.shutdown();
		}
	}
	
	/**
	 * A null view or drawable makes this a no-op, so a background can be set but never cleared
	 * through it.
	 */
	static void setBackgroundCompat(View view, BitmapDrawable drawable) {
		if (view == null || drawable == null) {
			return;
		}
		
		// View.setBackground exists from API 16 (JELLY_BEAN); older devices use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		}else{
			view.setBackgroundDrawable(drawable);
		}
		
	}

	/**
	 * For each of the three slots that has an ad, this sets the title and rating, reveals the
	 * overlay, and starts the thumbnail load; a slot with no ad keeps its views unchanged.
	 */
	final void fillSlots() {
		AdModel slot1Ad = adSlots.get("slot_ad_1");
		if (slot1Ad != null) {
			slot1Title.setText(slot1Ad.getTitle());
			// Rating text is a star, the point count and the currency name, e.g. 50 points and a
			// currency "coins" give "★50coins".
			slot1Rating.setText("★" + slot1Ad.getPoints() + AdUtils.getCurrencyName());
			slot1Overlay.setVisibility(View.VISIBLE);
			String imgUrl = slot1Ad.getThumbUrl();
			// Click listeners are attached only when a thumbnail URL exists, so a slot whose ad
			// has no thumbnail is shown but cannot be tapped.
			if (!AdUtil.isEmpty(imgUrl)) {
				// AdUtil.substringAfterLast with "/" gives the cache file name under imageDir for
				// this thumbnail.
				String fileName = AdUtil.substringAfterLast(imgUrl, "/");
				loadImageIntoView(imgUrl, imageDir, fileName, 201611);
				slot1Image.setOnClickListener(this);
				slot1Icon.setOnClickListener(this);
			}
		}
		
		AdModel slot2Ad = adSlots.get("slot_ad_2");
		if (slot2Ad != null) {
			slot2Title.setText(slot2Ad.getTitle());
			slot2Rating.setText("★" + slot2Ad.getPoints() + AdUtils.getCurrencyName());
			slot2Overlay.setVisibility(View.VISIBLE);
			String imgUrl = slot2Ad.getThumbUrl();
			if (!AdUtil.isEmpty(imgUrl)) {
				String fileName = AdUtil.substringAfterLast(imgUrl, "/");
				loadImageIntoView(imgUrl, imageDir, fileName, 201615);
				slot2Image.setOnClickListener(this);
				slot2Icon.setOnClickListener(this);
			}
		}
		
		AdModel slot3Ad = adSlots.get("slot_ad_3");
		if (slot3Ad != null) {
			slot3Title.setText(slot3Ad.getTitle());
			slot3Rating.setText("★" + slot3Ad.getPoints() + AdUtils.getCurrencyName());
			slot3Overlay.setVisibility(View.VISIBLE);
			String imgUrl = slot3Ad.getThumbUrl();
			if (!AdUtil.isEmpty(imgUrl)) {
				String fileName = AdUtil.substringAfterLast(imgUrl, "/");
				loadImageIntoView(imgUrl, imageDir, fileName, 201619);
				slot3Image.setOnClickListener(this);
				slot3Icon.setOnClickListener(this);
			}
		}
		
		// Play icons go only to slots that hold an ad, and all of them share a single decoded
		// play.png.
		List<Integer> slotAdPlayViewIds = new ArrayList<Integer>();
		if(adSlots.get("slot_ad_1") != null){
			slotAdPlayViewIds.add(201612);
		}
		if(adSlots.get("slot_ad_2") != null){
			slotAdPlayViewIds.add(201616);
		}
		if(adSlots.get("slot_ad_3") != null){
			slotAdPlayViewIds.add(201620);
		}
		loadBitmapIntoViews("https://cdn.example/resource/play.png", baseDir, "play.png", slotAdPlayViewIds);
	}

	/**
	 * Keys are 1-based by list position: a list of five ads gives slot_ad_1 to slot_ad_5, of which
	 * only the first three are ever displayed. A null list leaves the map empty.
	 */
	private void storeSlotAds(List<AdModel> adList) {
		adSlots.clear();
		if (adList == null) {
			return;
		}
		for (int index = 0; index < adList.size(); index++) {
			adSlots.put("slot_ad_" + (index + 1), adList.get(index));
		}
	}
	
	/**
	 * Shows one image in several ImageViews: from the cache file when it exists, otherwise through
	 * a loader task that receives the whole id list.
	 */
	private void loadBitmapIntoViews(String imgUrl, String dir, String fileName, List<Integer> viewIds) {
		if (AdUtil.fileExists(dir+fileName)) {
			Bitmap bitmap = null;
			for(int viewId:viewIds){
				// Decoding is lazy and shared: the file is decoded at the first id and reused for
				// the rest. While decoding returns null it is retried for each remaining id, and
				// an empty id list decodes nothing.
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir+fileName);
				}
				if (bitmap != null) {
					ImageView imageView = findViewById(viewId);
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		} else {
			if (AdUtil.isEmpty(imgUrl)) {
				return;
			}
			// An empty URL with no cached file leaves the views blank.
			executor.submit(new InterstitialImageListLoader(this, dir, fileName, imgUrl, viewIds));
		}
	}
	
	/**
	 * Shows a single image in one ImageView: from the cache file when it exists, otherwise through
	 * a loader task that receives the URL and view id.
	 */
	private void loadImageIntoView(String imgUrl, String dir, String fileName, int viewId) {
		if (AdUtil.fileExists(dir+fileName)) {
			ImageView imageView = findViewById(viewId);
			if (imageView != null) {
				// The view is given a file URI rather than a decoded bitmap, so the ImageView does
				// the decoding itself.
				Uri imageUri = Uri.fromFile(new File(dir+fileName));
				imageView.setImageURI(imageUri);
			}
		} else {
			if (AdUtil.isEmpty(imgUrl)) {
				return;
			}
			executor.submit(new InterstitialImageUriLoader(this, dir, fileName, imgUrl, viewId));
		}
	}
	
	private static float computeScale(boolean isPortrait) {
		float orientationFactor = 1f;
		if(AdUtils.shouldShrinkLayout()){
			orientationFactor = isPortrait ? 0.9f : 0.85f;
		}
		
		// Ratio of screen width to 360 times density, times the shrink factor: width 1080 at
		// density 3 gives 1080 / 1080 = 1.0, or 0.9 in portrait when shrinking applies.
		return (AdUtils.getScreenWidth() / (360.0F * AdUtils.getDensity())) * orientationFactor;
	}

	/**
	 * Font sizes are base values times ratio: with ratio 1.2 the title is 21.6 and the subtitle
	 * 12. TextView.setTextSize with one argument takes scaled-pixel units.
	 */
	private void applyTextScale(float ratio, boolean isPortrait) {		
		float titleTextSize = 18 * ratio;
		float noAdTextSize = 15 * ratio;
		float subTitleTextSize = 10 * ratio;
		// Slot text is cut by a further 10 percent in landscape: ratio 1 gives 12 in portrait and
		// 10.8 in landscape.
		float slotTextSize = 12 * ratio * (isPortrait ? 1f : 0.9f);

		titleText.setTextSize(titleTextSize);
		subtitleText.setTextSize(subTitleTextSize);
		noAdText.setTextSize(noAdTextSize);
		
		slot1Title.setTextSize(slotTextSize);
		slot1Rating.setTextSize(slotTextSize);
		
		slot2Title.setTextSize(slotTextSize);
		slot2Rating.setTextSize(slotTextSize);
		
		slot3Title.setTextSize(slotTextSize);
		slot3Rating.setTextSize(slotTextSize);
	}

	/**
	 * The network check comes before the network-type check, and each one reports to the listener
	 * and stops. Status 3 is sent when the network is down and 4 when the network type is not
	 * allowed. Only a present ad that passes both starts the video and closes this screen.
	 */
	private void handleSlotClick(String key) {
		// Created before the null check, but only filled and used when the slot holds an ad.
		VideoAdInfo videoAdInfo = new VideoAdInfo();
		AdModel ad = adSlots.get(key);
		if (ad != null) {
			if (!AdUtils.isNetworkAvailable()) {
				notifyListener(AdUtil.getAdListener(), new LorvitoAd(ad.getId(), 3, null));
				return;
			}
			// The configured network setting is compared with the current connection through
			// AdUtil.matchesNetworkType.
			if (!AdUtil.matchesNetworkType(AdUtils.getConfig().getNetwork(), AdUtils.getConnection())) {
				notifyListener(AdUtil.getAdListener(), new LorvitoAd(ad.getId(), 4, null));
			    return;
			}
			
			videoAdInfo.copyFrom(ad);
			
			  // Posting defers the starter until after this click handler returns, so closeAd
			  // below runs first and the finish is already requested when the starter executes.
			  handler.post(new InterstitialFullScreenStarter(this,
					  videoAdInfo));
			 
			// false keeps the ad listener registered after the screen closes.
			closeAd(false);
		} else {
			if (!AdUtils.isNetworkAvailable()) {
				notifyListener(AdUtil.getAdListener(), new LorvitoAd("useless_ad_id", 3, null));
				return;
			}
			if (!AdUtil.matchesNetworkType(AdUtils.getConfig().getNetwork(), AdUtils.getConnection())) {
				notifyListener(AdUtil.getAdListener(), new LorvitoAd("useless_ad_id", 4, null));
			    return;
			}   
			// Status 2 is sent when the network checks pass but the tapped slot holds no ad.
			notifyListener(AdUtil.getAdListener(), new LorvitoAd("useless_ad_id", 2, null));
		}
	}

	/**
	 * Closing always goes through onBackPressed, so the teardown there runs the same way for the
	 * close button and for a slot click. clearListener decides whether AdUtil.clearAdListener is
	 * called on the way out.
	 */
	final void closeAd(boolean clearListener) {
		// Both flags must be set before onBackPressed runs, because that method reads them to
		// decide whether to tear down and whether to clear the listener.
		finishRequested = true;
		clearListenerOnExit = clearListener;
		onBackPressed();
	}
	
	private static void notifyListener(LorvitoAdListener listener, LorvitoAd lorvitoAd) {
		// A null listener means nobody is told of the outcome.
		if (listener != null) {
			try {
				listener.onLorvitoAdAttemptFinished(lorvitoAd);
			} catch (Exception e) {
				Log.e("Interstitial", "Failed to call Listener ... ", e);
			}
		}
	}
	
	public void onClick(View v) {
		// The thumbnail and the play icon of a slot map to the same key, so tapping either one has
		// the same effect; any other id, including the close button, is ignored here.
		switch (v.getId()) {
		case 201611:
		case 201612:
			handleSlotClick("slot_ad_1");
			break;
		case 201615:
		case 201616:
			handleSlotClick("slot_ad_2");
			break;
		case 201619:
		case 201620:
			handleSlotClick("slot_ad_3");
			break;
		default:
			break;
		}
	}
}
