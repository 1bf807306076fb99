package com.lorvito.dac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvito.dac.ad.o.LorvitoAd;
import com.lorvito.dac.ad.o.LorvitoAdListener;
import com.lorvito.dac.ad.display.DeviceInfoPayload;
import com.lorvito.dac.ad.display.VideoAdInfo;
import com.lorvito.dac.core.AdUtils;
import com.lorvito.dac.util.Theme;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen landscape video ad. Plays the video on a SurfaceView with a countdown, then swaps to
 * an end screen with icons, title, store logo and a CTA button. Playback only starts once the
 * surface exists (see surfaceCreated).
 */
public class FullScreenActivity extends Activity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback {

	/**
	 * While false, onBackPressed does nothing, so the back key cannot leave the ad.
	 */
	boolean exitAllowed = false;
	private String cacheDir = AdUtils.getResourceDir();
	VideoAdInfo videoInfo = null;
	/**
	 * Set once the impression has been reported, so replays or a re-prepared player never report a
	 * second impression.
	 */
	private boolean adReported = false;

	// Relative Layout as the root layout
	private RelativeLayout rootLayout;
	// End screen
	private RelativeLayout endScreenLayout;
	// Relative Layout for boxes on the end screen
	private RelativeLayout topBar; // Upper part of end screen
	private RelativeLayout middleLayout; // Middle part of end screen
	private RelativeLayout bottomLayout; // Bottom of the end screen
	private ImageView backgroundImage; // Background image shown at the middle
										// part
	private RelativeLayout iconLayout; // Holds the primary and secondary
										// icons
	private BorderedImageView primaryIcon; // Ad's big icon
	private BorderedImageView secondaryIcon; // Ad's small icon
	private TextView titleText; // Ad's title
	private ImageView storeLogo; // Store Logo
	private Button ctaButton; // CTA button
	private ImageView logoImage; // Logo
	private ImageView replayButton; // Replay button
	private ImageView closeButton; // Close button

	// Video
	private RelativeLayout videoLayout; // RelativeLayout for video surfaceView
										// and AD information
	private SurfaceView surfaceView; // surface view holding the video
	private RelativeLayout countdownLayout; // small box in the bottom-left
											// corner
	TextView countdownText; // Text view displaying timing in the bottom-left
							// corner
	// A CountDownTimer to track the video progress
	private CountDownTimer progressTimer;
	// A CountDownTimer to track the loading time out
	private CountDownTimer loadingTimer;
	private SurfaceHolder surfaceHolder; // SurfaceHolder of the SurfaceView
	MediaPlayer mediaPlayer; // MediaPlayer playing the video

	/**
	 * Saved in surfaceDestroyed only while the player is playing, otherwise 0. onPrepared seeks to
	 * it only when above 0.
	 */
	int playbackPosition; // Playback position kept when the surface is destroyed

	/**
	 * True from prepareAsync until onPrepared runs.
	 */
	boolean preparing = false;
	// A ProgressDialog when attempting to buffer online videos.
	private ProgressDialog loadingDialog;

	// true when the end screen is visible
	private boolean endScreenShown = false;

	/**
	 * Values kept by the activity; cleared on exit.
	 */
	public Map<String, SoftReference<Bitmap>> valuesMap = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Runs the image downloads off the main thread. It is shut down when the activity is exited
	 * via back.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Bound to the looper of the thread that constructs the activity, which for activities is the
	 * main thread.
	 */
	final Handler handler = new Handler();

	/**
	 * Initialize the views
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoInfo = (VideoAdInfo) getIntent().getSerializableExtra("videoInfo");

		if (videoInfo != null) {
			// Set landscape orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			/*
			 * Layout:
			 * 
			 * ->rootLayout:
			 * 
			 * ----->endScreenLayout:
			 * 
			 * ------->topBar:
			 * 
			 * --------->closeButton; --------->logoImage; --------->replayButton.
			 * 
			 * ------->middleLayout:
			 * 
			 * --------->backgroundImage:
			 * 
			 * ------->bottomLayout
			 * 
			 * --------->iconLayout:
			 * 
			 * --------->storeLogo ------>titleText
			 * 
			 * --------->ctaButton
			 * 
			 * ----->videoLayout
			 */

			// Root Relative layout
			rootLayout = new RelativeLayout(this);
			rootLayout.setId(201400);
			RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayout.setLayoutParams(rootLayoutParams);

			// Icon arrangement

			AdUtils.initDisplay(this);

			// Scale factors relative to a 360dp and a 1080px wide display
			float scale = AdUtils.getScreenWidth()
					/ (360.0f * AdUtils.getDensity());

			// Scale relative to a 1080px-wide screen, so 1920px gives ≈ 1.78 and the 60 corner
			// radius below becomes ≈ 107px.
			float px_1080 = AdUtils.getScreenWidth() / 1080.0f;

			endScreenLayout = new RelativeLayout(this);
			endScreenLayout.setId(201401);
			endScreenLayout.setBackgroundColor(Color.WHITE);

			// TopBar holds close and replay buttons as well as the logo.
			topBar = new RelativeLayout(this);
			topBar.setId(201402);

			// Used to layout the background and icons
			middleLayout = new RelativeLayout(this);
			middleLayout.setId(201403);

			// Bottom shows ad's title, icons and the cta button
			bottomLayout = new RelativeLayout(this);
			bottomLayout.setId(201404);

			// Layout and icons' arrangement section
			iconLayout = new RelativeLayout(this);
			iconLayout.setId(201405);

			// Set default backgroundImage to fill the area
			backgroundImage = new ImageView(this);
			backgroundImage.setId(201406);
			backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// Setting big icon
			primaryIcon = new BorderedImageView(this);
			primaryIcon.setId(201408);
			primaryIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			primaryIcon.setCornerRadius(60 * px_1080);
			primaryIcon.setBorderWidth(2);
			primaryIcon.setBorderColor(Theme.MAIN_COLOR);

			// White placeholder until an image is set.
			primaryIcon.setImageDrawable(new ColorDrawable(Color.WHITE));

			// Setting small icon
			secondaryIcon = new BorderedImageView(this);
			secondaryIcon.setId(201407);
			secondaryIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			secondaryIcon.setCornerRadius(50 * px_1080);
			secondaryIcon.setBorderWidth(2);
			secondaryIcon.setBorderColor(Theme.MAIN_COLOR);

			// Setting title
			titleText = new TextView(this);
			titleText.setId(201409);
			titleText.setText(videoInfo.getTitle());
			titleText.setTextColor(Theme.MAIN_COLOR);
			titleText.setTextSize(20 * scale);
			titleText.setSingleLine(true);

			// Setting action button
			ctaButton = new Button(this);
			ctaButton.setId(201410);

			String customCta = videoInfo.getCtaText();
			if (AdUtil.isEmpty(customCta)) {
				ctaButton.setText("☆Get it Now!");
			} else {
				ctaButton.setText(customCta);
			}
			ctaButton.setTextSize(24 * scale);
			ctaButton.setGravity(Gravity.CENTER);
			ctaButton.setTextColor(Color.WHITE);
			ctaButton.setShadowLayer(10, 1, 1, Color.GRAY);
			ctaButton.setTypeface(Typeface.SANS_SERIF);

			// Setting logo, replay and close buttons
			logoImage = new ImageView(this);
			logoImage.setId(201411);
			replayButton = new ImageView(this);
			replayButton.setId(201412);
			closeButton = new ImageView(this);
			closeButton.setId(201413);

			// Store logo
			storeLogo = new ImageView(this);
			storeLogo.setId(201414);

			// Get device type: tablet or phone
			boolean isTablet = AdUtils.isTablet();
			// Margins are shrunk on tablets to keep the proportions.
			float lessenRatio = 1;
			if (isTablet) {
				lessenRatio = 1.5f;
			} else
				lessenRatio = 1;

			// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
			int actionBarExpectedHeight = (int) (AdUtils.dpToPx(25) * scale + 0.5f);

			// The middle band takes 46% (tablet) or 37% (phone) of the screen height. The bottom
			// band gets the rest of the content height, e.g. 1000 - 75 - 370 = 555px.
			int middleExpectedHeight = (int) ((isTablet ? 0.46f : 0.37f) * AdUtils
					.getScreenHeight());
			int bottomExpectedHeight = AdUtils.getContentHeight()
					- actionBarExpectedHeight - middleExpectedHeight;

			// CTA button params
			int actionButtonWidth = (int) (AdUtils.dpToPx(180) * scale + 0.5f);
			int actionButtonHeight = (int) (AdUtils.dpToPx(80) * scale + 0.5f);

			/*
			 * Arranging the views
			 */
			// TopBar
			RelativeLayout.LayoutParams paramsTopBar = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, actionBarExpectedHeight);
			paramsTopBar.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			endScreenLayout.addView(topBar, paramsTopBar);

			// Middle
			RelativeLayout.LayoutParams paramsMiddle = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, middleExpectedHeight);
			paramsMiddle.addRule(RelativeLayout.BELOW, topBar.getId());
			endScreenLayout.addView(middleLayout, paramsMiddle);

			// Bottom
			RelativeLayout.LayoutParams paramsBottom = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, bottomExpectedHeight);
			// Pinned to the parent bottom rather than placed below the middle band. The three
			// heights are computed to add up to the content height.
			paramsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			endScreenLayout.addView(bottomLayout, paramsBottom);

			// CloseBtn:
			RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(
					actionBarExpectedHeight, actionBarExpectedHeight);
			closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			topBar.addView(closeButton, closeBtnParams);

			// AppLogo:
			RelativeLayout.LayoutParams appLogoParams = new RelativeLayout.LayoutParams(
					(int) (AdUtils.dpToPx(70) * scale + 0.5f),
					(int) (AdUtils.dpToPx(20) * scale + 0.5f));
			appLogoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			topBar.addView(logoImage, appLogoParams);

			// Replay:
			RelativeLayout.LayoutParams replayBtnParams = new RelativeLayout.LayoutParams(
					actionBarExpectedHeight, actionBarExpectedHeight);
			replayBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			topBar.addView(replayButton, replayBtnParams);

			// Background: fill parent
			RelativeLayout.LayoutParams paramsBackgroundImage = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			middleLayout.addView(backgroundImage, paramsBackgroundImage);

			// Icons container:
			RelativeLayout.LayoutParams paramsIconsLayout = new RelativeLayout.LayoutParams(
					(int) (AdUtils.dpToPx(90) * scale + 0.5f),
					(int) (AdUtils.dpToPx(90) * scale + 0.5f));
			paramsIconsLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			paramsIconsLayout.setMargins(
					(int) ((AdUtils.dpToPx(25) * scale + 0.5f) / lessenRatio), 0,
					(int) ((AdUtils.dpToPx(10) * scale + 0.5f) / lessenRatio), 0);
			bottomLayout.addView(iconLayout, paramsIconsLayout);

			// Primary icon:
			RelativeLayout.LayoutParams paramsPrimaryIcon = new RelativeLayout.LayoutParams(
					(int) (AdUtils.dpToPx(90) * scale + 0.5f),
					(int) (AdUtils.dpToPx(90) * scale + 0.5f));
			paramsPrimaryIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The primary icon (90dp box) is added before the secondary icon (80dp box). Both are
			// centred, so the smaller secondary icon is drawn on top of it.
			iconLayout.addView(primaryIcon, paramsPrimaryIcon);

			// Secondary icon:
			RelativeLayout.LayoutParams paramsSecondaryIcon = new RelativeLayout.LayoutParams(
					(int) (AdUtils.dpToPx(80) * scale + 0.5f),
					(int) (AdUtils.dpToPx(80) * scale + 0.5f));
			paramsSecondaryIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
			iconLayout.addView(secondaryIcon, paramsSecondaryIcon);

			// Store logo
			RelativeLayout.LayoutParams paramsStoreLogo = new RelativeLayout.LayoutParams(
					(int) (AdUtils.dpToPx(151) * scale + 0.5f),
					(int) (AdUtils.dpToPx(35) * scale + 0.5f));
			paramsStoreLogo.addRule(RelativeLayout.RIGHT_OF, iconLayout.getId());
			paramsStoreLogo.addRule(RelativeLayout.ALIGN_BOTTOM,
					iconLayout.getId());
			// Top and bottom margins push the store logo up from the icon box's bottom edge. The
			// title is then stacked above it.
			paramsStoreLogo.setMargins(0,
					(int) (AdUtils.dpToPx(15) * scale + 0.5f),
					0,
					(int) (AdUtils.dpToPx(10) * scale + 0.5f));
						bottomLayout.addView(storeLogo, paramsStoreLogo);
						
			// Title
			RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(
					(int) (AdUtils.dpToPx(160) * scale + 0.5f),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Placed above the store logo and right of the icons, so the title sits directly over
			// the logo.
			paramsTitle.addRule(RelativeLayout.ABOVE, storeLogo.getId());
			paramsTitle.addRule(RelativeLayout.RIGHT_OF, iconLayout.getId());
			bottomLayout.addView(titleText, paramsTitle);

			// CTA Button
			RelativeLayout.LayoutParams paramsActionButton = new RelativeLayout.LayoutParams(
					actionButtonWidth, actionButtonHeight);
			paramsActionButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsActionButton.addRule(RelativeLayout.CENTER_VERTICAL);
			paramsActionButton.setMargins(0, 0,
					(int) ((int) (AdUtils.dpToPx(30) * scale + 0.5f) / lessenRatio),
							0);
			bottomLayout.addView(ctaButton, paramsActionButton);

			// end screen layout
			RelativeLayout.LayoutParams endScreenParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayout.addView(endScreenLayout, endScreenParams);

			// Click handlers for the replay, close and CTA buttons.
			replayButton.setOnClickListener(new ActionClickListener(this));
			closeButton.setOnClickListener(new CloseClickListener(this));
			ctaButton.setOnClickListener(new OpenUrlClickListener(this));

			/*
			 * Video
			 */
			// videoLayout
			videoLayout = new RelativeLayout(this);
			videoLayout.setId(201430);

			// surfaceView holding the video
			surfaceView = new SurfaceView(this);
			surfaceView.setId(201431);

			// Hidden until showVideo runs at the end of onCreate.
			videoLayout.setVisibility(View.GONE);

			RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			videoLayout.addView(surfaceView, videoLayoutParams);

			// countdownLayout layout
			countdownLayout = new RelativeLayout(this);
			countdownLayout.setId(201432);

			RelativeLayout.LayoutParams countdownLayoutParams = new RelativeLayout.LayoutParams(
					(int) (AdUtils.dpToPx(25) * scale + 0.5f),
					(int) (AdUtils.dpToPx(25) * scale + 0.5f));
			countdownLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			countdownLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			countdownLayoutParams.setMargins((int) (AdUtils.dpToPx(8) * scale + 0.5f), 0, 0,
					(int) (AdUtils.dpToPx(8) * scale + 0.5f));
			videoLayout.addView(countdownLayout, countdownLayoutParams);

			// countdown text view
			countdownText = new TextView(this);
			countdownText.setId(201433);
			countdownText.setTextColor(Color.WHITE);
			countdownText.setTextSize(13 * scale);
			countdownText.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams countdownTextParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			countdownTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			countdownLayout.addView(countdownText, countdownTextParams);
		
			// add video layout to root view
			RelativeLayout.LayoutParams videoLayoutContainerParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Added after the end screen, so the video layer is drawn above it. showVideo and
			// showEndScreen toggle both layers' visibility.
			rootLayout.addView(videoLayout, videoLayoutContainerParams);

			// Set the content view to be rootLayout
			setContentView(rootLayout);

			// Loading images:
			// Loading countdown background from the cache, or download it
			String countdownUrl = "https://cdn.example/resource/count_down.png";
			// A cached file is decoded synchronously here. Otherwise the download runs on the
			// executor and is matched back to the view by id.
			if (AdUtil.fileExists(cacheDir + "count_down.png")) {
				Bitmap bitmap = BitmapFactory.decodeFile(cacheDir + "count_down.png");
				if (bitmap != null) {
					RelativeLayout layout = findViewById(countdownLayout.getId());
					if (layout != null) {
						setViewBackground(layout, new BitmapDrawable(
								getResources(), bitmap));
					}
				}
			} else if (!AdUtil.isEmpty(countdownUrl)) {
				executor.submit(new FullScreenLayoutLoader(this, cacheDir,
						"count_down.png", countdownUrl, countdownLayout.getId()));
			}

			// Loading close, logo and replay button
			loadCachedImage(
					"https://cdn.example/resource/close.png",
					cacheDir, "close.png", closeButton.getId());
			loadCachedImage(
					"https://cdn.example/resource/logo.png",
					cacheDir, "logo.png", logoImage.getId());
			loadCachedImage(
					"https://cdn.example/resource/replay.png",
					cacheDir, "replay.png", replayButton.getId());

			// Loading ad's backgroundImage
			loadRemoteImage(videoInfo.getEndingPosterUrl(), backgroundImage.getId());

			loadRemoteImage(videoInfo.getIconUrl(), secondaryIcon.getId());

			// Loading CTA background from the cache, or download it
			String buttonUrl = "https://cdn.example/resource/btn.png";
			if (AdUtil.fileExists(cacheDir + "btn.png")) {
				Bitmap bitmap = BitmapFactory.decodeFile(cacheDir + "btn.png");
				if (bitmap != null) {
					Button button = findViewById(ctaButton.getId());
					if (button != null) {
						setViewBackground(button, new BitmapDrawable(
								getResources(), bitmap));
					}
				}
			} else if (!AdUtil.isEmpty(buttonUrl)) {
				executor.submit(new FullScreenButtonLoader(this, cacheDir,
						"btn.png", buttonUrl, ctaButton.getId()));
			}

			// Loading store logo
			loadCachedImage(
					"https://cdn.example/resource/store.png",
					cacheDir, "store.png", storeLogo.getId());

			// Set up the video surface.
			surfaceView = findViewById(201431);
			surfaceHolder = surfaceView.getHolder();
			// Needed for MediaPlayer output on old Android versions. Newer versions ignore it.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// surfaceCreated starts playback, so setDisplay never runs before the surface exists.
			surfaceHolder.addCallback(this);

			// Show the video layout
			showVideo();
		} else {
			Log.w("FullScreen", "Invalid intent [without video info] ... ");
			// Without video info, no impression is reported and the screen finishes.
			AdUtil.getDispatcher().requestTransferCancel();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (exitAllowed) {
			super.onBackPressed();
			// Cleared after the superclass has started finishing the activity.
			valuesMap.clear();
			// clean big bitmap
			if (backgroundImage != null) {
				try {
					// A drawable that is not a BitmapDrawable throws here, and the catch below
					// swallows it. Recycling frees the large background bitmap early.
					BitmapDrawable bDrawable = (BitmapDrawable) backgroundImage
							.getDrawable();
					if (bDrawable != null) {
						// Detached first: the window still draws during the exit animation.
						backgroundImage.setImageDrawable(null);
						Bitmap bitmap = bDrawable.getBitmap();
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				} catch (Exception e) {

				}
			}
			// Shutdown the async service
			executor.shutdown();
			AdUtil.clearAdListener();
			// The watched video is dropped from the cache; a streamed video has no cached name.
			if (videoInfo != null && !AdUtil.isEmpty(videoInfo.getName())) {
				AdUtil.getDispatcher().requestTransferWithUrl(videoInfo.getName());
			}
		}
	}

	/**
	 * Can run repeatedly, since every step checks for null first. A released MediaPlayer cannot be
	 * reused, so the field is cleared.
	 */
	void resetPlayback() {
		// Hide video countdownLayout
		if (countdownLayout != null) {
			countdownLayout.setVisibility(View.GONE);
		}

		// Reset video progress timer
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}

		// cancel loading timer if not done yet.
		cancelLoadingTimer();

		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void cancelLoadingTimer() {
		if (loadingTimer != null) {
			loadingTimer.cancel();
			loadingTimer = null;
		}

	}

	/**
	 * Always releases any previous player first. Once the end screen has been shown, a recreated
	 * surface goes straight back to it instead of replaying.
	 */
	final void playVideo(VideoAdInfo videoInfo) {
		resetPlayback();

		if (endScreenShown) {
			showEndScreen();
			return;
		}

		// Created before the checks below. Each early exit goes through showEndScreen, whose
		// resetPlayback releases it.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if (videoInfo == null) {
			showEndScreen();
			return;
		}
		// A local file is preferred. An empty local path falls back to streaming from the video
		// URL, but a non-empty local path must exist.
		String path = videoInfo.getPath();
		boolean isStreaming = false;
		if (AdUtil.isEmpty(path)) {
			path = videoInfo.getVideoUrl();
			isStreaming = true;
		}

		if (AdUtil.isEmpty(path)) {
			showEndScreen();
			return;
		} else if (!isStreaming && !AdUtil.fileExists(path)) {
			showEndScreen();
			return;
		}

		try {
			mediaPlayer.setDataSource(path);
		} catch (Exception e) {
			Log.e("FullScreen",
					"Failed to set DataSource with path [" + path + "] ... ");
			showEndScreen();
			return;
		}

		// The display and listeners must be set before prepareAsync, because onPrepared needs the
		// surface.
		mediaPlayer.setDisplay(surfaceHolder);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);

		try {
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("FullScreen", "Failed to set Prepare MediaPlayer with path ["
					+ path + "] ... ");
			showEndScreen();
			return;
		}

		// Show a loading dialog while streaming
		if (isStreaming) {
			// Any earlier dialog is dismissed first, so at most one is shown.
			dismissLoadingDialog();
			loadingDialog = ProgressDialog.show(this, null, "Loading ...");
		}

		preparing = true;

		// Time out if preparing takes too long
		loadingTimer = new CloseCountdownTimer(this, (isStreaming ? 10 : 3)
				* 1000, 1000);
		loadingTimer.start();
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * An empty URL leaves the view unchanged.
	 */
	private void loadRemoteImage(String url, int targetViewId) {
		if (AdUtil.isEmpty(url)) {
			return;
		}
		// Set a picture to it
		executor.submit(new FullScreenImageLoader(this, url, targetViewId));
	}

	@SuppressWarnings("deprecation")
	static void setViewBackground(View view, BitmapDrawable drawable) {
		if (view == null || drawable == null) {
			return;
		}

		// View.setBackground exists only from API 16. Older versions use the deprecated setter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Load an image into an ImageView from the cache, or download it.
	 */
	private void loadCachedImage(String url, String fileDir, String fileName,
			int viewID) {
		// fileDir + fileName is a plain concatenation, so fileDir must end with a separator. On a
		// cache hit where the view is not found, nothing is loaded.
		boolean isLocalFile = AdUtil.fileExists(fileDir + fileName);
		if (isLocalFile) {
			ImageView imageView = findViewById(viewID);
			if (imageView != null) {
				imageView.setImageURI(Uri.fromFile(new File(fileDir + fileName)));
				return;
			}
		} else {
			if (AdUtil.isEmpty(url)) {
				return;
			}

			executor.submit(new FullScreenImageUriLoader(this, fileDir, fileName,
					url, viewID));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here prevents a window from outliving the activity.
		dismissLoadingDialog();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		showEndScreen();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferPercent) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		preparing = false;
		final int videoWidth = mediaPlayer.getVideoWidth();
		final int videoHeight = mediaPlayer.getVideoHeight();
		// A 0 width or height means the size is unknown or there is no video track. Playback is
		// then not started and the end screen is shown; the dialog and timer are cleared below.
		if (videoWidth != 0 && videoHeight != 0) {

			surfaceHolder.setFixedSize(videoWidth, videoHeight);
			mediaPlayer.start();

			// seek back to the old position, if any
			if (playbackPosition > 0) {
				// Seeking happens after start. This is where a position saved in surfaceDestroyed
				// is restored.
				mediaPlayer.seekTo(playbackPosition);
			}

			final int duration = mediaPlayer.getDuration();
			boolean shouldReport = false;
			// The impression requires a positive duration, and happens at most once per activity
			// through adReported.
			if (duration > 0) {
				if (!adReported && videoInfo != null) {
					try {
						AdUtil.getDispatcher().notifyAdStatus(
								new DeviceInfoPayload(
										videoInfo.getCountry(), videoInfo
												.getToken()));
						adReported = true;
						shouldReport = true;
						final LorvitoAd ad = new LorvitoAd(
								videoInfo.getId(), 1, null);

						LorvitoAdListener listener = AdUtil.getAdListener();
						if (listener != null) {
							try {
								listener.onLorvitoAdAttemptFinished(ad);
							} catch (Exception e) {
								Log.e("FullScreen", "Failed to call Listener ... ", e);
							}
						}

						// The listener is fetched again, so a change made during the first
						// callback is seen.
						listener = AdUtil.getAdListener();
						if (listener != null) {
							try {
								listener.onLorvitoAdStarted(ad);
							} catch (Exception e) {
								Log.e("FullScreen", "Failed to call Listener ... ", e);
							}
						}

					} catch (Exception e) {
					}

				}
			}
			// show the countdown
			if (countdownLayout != null) {
				countdownLayout.setVisibility(View.VISIBLE);
			}

			// start the progress timer
			progressTimer = new CountDownTextTimer(this, duration * 10, 1000,
					duration);
			progressTimer.start();
			// A prepare that did not report an impression, including any prepare after the first,
			// reports no impression instead.
			if (shouldReport) {
				AdUtil.getDispatcher().requestInterstitialDelayed();
				AdUtil.getDispatcher().requestTransferDelayed();
			} else {
				AdUtil.getDispatcher().requestTransferCancel();
			}
		} else {
			showEndScreen();
		}
		dismissLoadingDialog();
		cancelLoadingTimer();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		playVideo(videoInfo);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A paused or stopped player resets the saved position to 0.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			playbackPosition = mediaPlayer.getCurrentPosition();
		} else {
			playbackPosition = 0;
		}
		resetPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		showEndScreen();
		return false;
	}

	/**
	 * Can run several times; every step repeats without effect. endScreenShown makes later
	 * playVideo calls return here instead of replaying.
	 */
	final void showEndScreen() {
		videoLayout.setVisibility(View.GONE);

		// stop playback and dismiss any loading dialog
		resetPlayback();
		dismissLoadingDialog();

		endScreenLayout.setVisibility(View.VISIBLE);

		endScreenShown = true;
	}

	/**
	 * Clears endScreenShown so the next playVideo plays again.
	 */
	final void showVideo() {
		endScreenLayout.setVisibility(View.GONE);
		videoLayout.setVisibility(View.VISIBLE);

		endScreenShown = false;
	}

}
