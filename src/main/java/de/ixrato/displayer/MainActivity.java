/*
 * Drives a full-screen slide show on an Android device. A device without a token is registered
 * through checkNetworkRunnable and DeviceRegistrar and shows its connection PIN.
 * pollStatusRunnable then asks the server until it returns a token, and the assigned presentation
 * is fetched; otherwise onCreate resumes the stored choice. Presentations and slides come from
 * Volley requests through ApiClient, are parsed with Gson and cached in PresentationDao, and
 * MediaDownloadTask fetches media before startPresentation checks the files, enters fullscreen,
 * schedules refresh checks and calls showNextSlide. Each slide shown by showSlide arranges its own
 * advance (video completion, a Handler delay for images, or a CountdownTimer for web pages), so
 * the show runs as a chain of showNextSlide calls sharing the presentation, slideHandler,
 * sliderTimer and webView fields. onPause counts the slides marked enabled so that onResume can
 * reload them from the store and continue after that position.
 */
package de.ixrato.displayer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;

import de.ixrato.displayer.model.DeviceRegistration;
import de.ixrato.displayer.model.DownloadCallback;
import de.ixrato.displayer.model.LicenseInfo;
import de.ixrato.displayer.model.OperationResult;
import de.ixrato.displayer.model.PresentationItem;
import de.ixrato.displayer.model.PresentationListResponse;
import de.ixrato.displayer.model.PresentationResponse;
import de.ixrato.displayer.model.SlideItem;
import de.ixrato.displayer.model.SlideList;
import de.ixrato.displayer.model.StubModel;
import de.ixrato.displayer.network.ApiCallback;
import de.ixrato.displayer.network.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hauptactivity der Displayer-App
 *
 * Wenn das Gerät noch kein DeviceToken hat, wird es beim Server angemeldet
 * und die Verbindungs-PIN angezeigt. Danach wird die gewählte Präsentation
 * geladen und ihre Slides (Bild, Video, Website oder HTML) nacheinander
 * abgespielt, optional mit Overlay-Text und Aktions-Schaltfläche.
 */
public class MainActivity extends AppCompatActivity implements GestureOverlayView.OnGesturePerformedListener {
	/**
	 * Gestures are recognised against this library, which onCreate loads from a raw resource; the
	 * activity is finished when loading fails.
	 */
	private GestureLibrary gestureLibrary;

	private RelativeLayout rootView;
	private RelativeLayout controlsView;
	private RelativeLayout progressContainer;
	private HorizontalScrollView scrollView;
	private View dimmer;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView overlayTextView;
	private TextView staticTextView;
	private TextView statusText;
	private TextView connectionPin;
	private ImageView imageView;
	private VideoView videoView;
	private Button actionButton;
	private ObjectAnimator scrollAnimator;

	private WebView webView;
	private FrameLayout webViewContainer;
	private ImageButton closeButton;
	private SharedPreferences preferences;
	private Context context;
	private PresentationItem presentation;
	private PresentationItem nextPresentation;
	/**
	 * Carries the repeating refresh check started by startPresentation; cancelTimers clears every
	 * message on it, so a new start or reload drops the previous schedule.
	 */
	private final Handler presentationHandler = new Handler();
	/**
	 * Set to a fresh Handler for each image slide to post its timed advance; cancelTimers clears
	 * and nulls it, while onPause only clears its messages.
	 */
	private Handler slideHandler;
	private PresentationDao store;
	/**
	 * True from a successful startPresentation until stopPlayback; stopPlayback tears down views
	 * only while this is set, and onPause records a resume position only then.
	 */
	private boolean playing;
	/**
	 * Both are -1 after each showSlide and 0 before the first pause; onPause fills them while
	 * playing, and onResume continues the show only when both are positive.
	 */
	private int resumePresentationId;
	private int resumeSlideIndex;
	/**
	 * The single countdown that advances web and HTML slides or closes a page opened by the action
	 * button; the old one is cancelled before the reference is replaced.
	 */
	private CountdownTimer sliderTimer;
	/**
	 * Captured by hideUiRunnable before it sets the immersive flags, and written back by
	 * exitFullscreen to bring the bars back.
	 */
	private int savedUiVisibility;
	private final Handler hideHandler = new Handler();
	/**
	 * Posted 300 ms after enterFullscreen adds the window flags; exitFullscreen removes it again
	 * if it has not run yet.
	 */
	private final Runnable hideUiRunnable = new Runnable() {
		@Override public void run() {
			savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};
	/**
	 * Posted by exitFullscreen; it brings back the controls and the action bar and stops any
	 * scrolling or static overlay left from the last slide.
	 */
	private final Runnable showUiRunnable = new Runnable() {
		@Override public void run() {
			controlsView.setVisibility(View.VISIBLE);
			if (scrollAnimator != null) scrollAnimator.cancel();
			hideOverlays();
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		}
	};

	/** Handler to delay stuff */
	private Handler reconnectHandler = new Handler();

	/**
	 * First step for a device without a token: a GET probe checks that the server answers. On
	 * success an unregistered device is registered and shows its PIN, and a device that already
	 * holds a token goes straight to status polling. A failed probe shows the waiting status and
	 * tries again after 5 s, so this loop lasts until the server answers.
	 */
	private final Runnable checkNetworkRunnable = new Runnable() {
		@Override
		public void run() {
			ApiClient.request(
					context,
					RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue(),
					Request.Method.GET, "/hello", null,
					new ApiCallback() {
						@Override
						public void onSuccess(String response) {
							// The token decides between registering and polling; it is written
							// only by pollStatusRunnable once the server returns one.
							if (preferences.getString("DeviceToken", null) == null) {
								new DeviceRegistrar(new DeviceRegistrationListener() {
									@Override
									public void onSuccess(String pin) {
										statusText.setText(R.string.status_register_device);
										connectionPin.setText(pin);
										connectionPin.setVisibility(View.VISIBLE);
										// The PIN stays visible while the status is polled every
										// 2.5 s; pollStatusRunnable hides it when a token arrives.
										reconnectHandler.postDelayed(pollStatusRunnable, 2500);
									}

									@Override
									public void onError(String message) {
										// A failed registration is shown and the network check
										// runs again after 5 s, as when the server is unreachable.
										statusText.setText(message);
										reconnectHandler.postDelayed(checkNetworkRunnable, 5000);
									}
								}).run();
							} else {
								statusText.setText(R.string.status_registering_device);
								reconnectHandler.postDelayed(pollStatusRunnable, 2500);
							}
						}

						@Override
						public void onError(VolleyError error) {
							statusText.setText(R.string.status_waiting_for_network);
							reconnectHandler.postDelayed(checkNetworkRunnable, 5000);
						}
					});
		}
	};
	private final Runnable pollStatusRunnable = new Runnable() {
		@Override
		public void run() {
			ApiClient.request(
					context,
					RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue(),
					Request.Method.GET, "/device/status", null,
					new ApiCallback() {
						@Override
						public void onSuccess(String response) {
							// Gson returns null for an empty body, and a response without a token
							// also falls to the re-poll branch below.
							final DeviceRegistration registration = new GsonBuilder().create().fromJson(response, DeviceRegistration.class);
							if (registration != null && registration.deviceToken != null) {
								connectionPin.setVisibility(View.GONE);
								SharedPreferences.Editor ed = preferences.edit();
								// The token is stored before the presentation is loaded, so a
								// later start finds it and skips registration even if this load
								// fails.
								ed.putString("DeviceToken", registration.deviceToken);
								ed.apply();
								// PresentationLoader replaces the presentation field with the
								// server's copy and saves it in the store before onSuccess runs,
								// which is why onSuccess can read its ID.
								new PresentationLoader(registration.presentationId, new PresentationLoadListener() {
									@Override
									public void onSuccess() {
										SharedPreferences.Editor ed = preferences.edit();
										// Source 1 keeps the device on the token and store path:
										// onCreate skips registration and sync only for sources 2
										// and 3, and resumePresentation uses
										// PresentationItem.DownloadTask only for source 2.
										ed.putInt("presentationId", presentation.getPresentationId());
										ed.putInt("presentationSource", 1);
										ed.apply();
										loadAndPlayPresentation(false);
									}

									@Override
									public void onError(String message) {
										showDialog(getString(R.string.dialog_title_error_loading), message);
									}
								}).run();
							} else {
								// No token yet, so the status is polled again after 2.5 s; this
								// repeats until a token arrives or a request fails.
								reconnectHandler.postDelayed(pollStatusRunnable, 2500);
							}
						}

						@Override
						public void onError(VolleyError error) {
							// A failed status request only updates the text; no further poll is
							// scheduled here.
							statusText.setText(R.string.status_checking_device_failed);
						}
					});
		}
	};

	/**
	 * Overlay Text initialisieren/Wiedergabe starten
	 *
	 * @param slide zu zeigende Slide
	 */
	private void applyOverlayText(final SlideItem slide) {
		// With any value other than 1 the overlays stay hidden, as hideOverlays left them.
		if (slide.getScrollTextActive() != 1) return;
		// Art der Overlay-Anzeige wählen
		String behaviour = slide.getScrollTextAnimation();
		// Only the exact value "static" selects fixed text; every other animation value, unknown
		// ones included, scrolls.
		if (behaviour.equals("static")) {
			applyStaticText(slide);
		} else {
			applyScrollingText(slide);
		}
	}

	/**
	 * LogService mit einer Nachricht starten
	 *
	 * @param action "onResume", "onPause" etc.
	 */
	private void startSyncService(String action) {
		// Lifecycle callbacks report their own name here, passed to LogService as the "message"
		// extra of an ACTION_SYNC intent.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, LogService.class);
		intent.putExtra("message", action);
		startService(intent);
	}

	/**
	 * Einfachen Dialog mit Titel und Meldung anzeigen
	 *
	 * @param title   Titel des Dialogs
	 * @param message anzuzeigende Meldung
	 */
	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener means the OK button only dismisses the dialog.
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * Dialog zum Auswählen einer spezifischen Präsentation
	 *
	 * @param list Liste von PresentationItems
	 */
	@SuppressLint("InflateParams")
    private void showPresentationPicker(List<PresentationItem> list) {
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// Without a version name the picker is not shown at all.
			return;
		}

		final PresentationListView presentationListView = new PresentationListView(context, list);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_listview, null);
		builder.setView(dialogView);
		final ListView listView = (ListView) dialogView.findViewById(R.id.listview);
		listView.setAdapter(presentationListView.adapter);
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		builder.setTitle(getString(R.string.app_name) + " v" + version);
		builder.setMessage(R.string.pick_presentation_long);
		// The click handler needs the dialog reference to close it, so the item listener is
		// attached only after show returns.
		final AlertDialog dialog = builder.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				presentation = presentationListView.adapter.getItem(i);
				SharedPreferences.Editor ed = preferences.edit();
				// Only the ID is written; presentationSource keeps its earlier value, and that
				// value decides how resumePresentation reloads this choice later.
				ed.putInt("presentationId", presentation.getPresentationId());
				ed.apply();
				dialog.cancel();
				loadAndPlayPresentation(false);
			}
		});
	}

	/**
	 * Plays the current presentation from stored slides when any exist. When none are stored, the
	 * slide list is fetched, MediaDownloadTask downloads its media, and only then does the
	 * presentation start. silent is passed to the download task unchanged; reloadPresentation
	 * passes true and the other callers pass false.
	 */
	private void loadAndPlayPresentation(final boolean silent) {
		List<SlideItem> slides = store.loadSlides(presentation.getPresentationId());
		if (slides.size() == 0) {
			new SlidesLoader(presentation.getPresentationId(), new SlidesListener() {
				@Override
				public void onSuccess(List<SlideItem> slides) {
					new MediaDownloadTask(context, presentation.getPresentationId(), slides, silent, new MediaDownloadTask.CompletionListener() {
						@Override
						public void onSuccess() {
							// Timers of a show that may still be running are cleared before the
							// freshly downloaded slides are installed, so an old countdown cannot
							// advance the new list.
							cancelTimers();
							presentation.setSlides(slides);
							startPresentation();
						}
					}).execute();
				}

				@Override
				public void onError(String message) {
					showDialog(getString(R.string.dialog_title_error_loading) + " at getSlides", message);
				}
			}).run();
		} else {
			// Slides aus dem Speicher verwenden
			presentation.setSlides(slides);
			startPresentation();
		}
	}

	/**
	 * Same sequence as after registration: fetch and store the presentation, record it as source
	 * 1, then load its slides and play.
	 */
	private void downloadPresentation(int presentationId) {
		new PresentationLoader(presentationId, new PresentationLoadListener() {
			@Override
			public void onSuccess() {
				SharedPreferences.Editor ed = preferences.edit();
				ed.putInt("presentationId", presentation.getPresentationId());
				ed.putInt("presentationSource", 1);
				ed.apply();
				loadAndPlayPresentation(false);
			}

			@Override
			public void onError(String message) {
				showDialog(getString(R.string.dialog_title_error_loading), message);
			}
		}).run();
	}

	/**
	 * Aktion setzen, die auf der Slide angezeigt wird
	 *
	 * @param slide Die anzuzeigende Slide
	 */
	@SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
	private void applyActionButton(final SlideItem slide) {
		if (slide.getButtonActive() == 1) {
			// The layout params object is reused from slide to slide, so all six position rules
			// are removed first; otherwise rules left from an earlier slide would combine with the
			// new ones.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
			//  Regel für Position der Aktions-Schaltfläche
			params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.removeRule(RelativeLayout.CENTER_VERTICAL);
			params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Codes give the row then the column: t, m or b for top, middle or bottom, and l, c or
			// r for left, centre or right. There is no "bc" case, so it and any unknown code take
			// the default, bottom centre.
			switch (slide.getButtonPosition()) {
				case "tl":
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					break;
				case "tc":
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
				case "tr":
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					break;
				case "ml":
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					break;
				case "mc":
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
				case "mr":
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					break;
				case "bl":
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					break;
				case "br":
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					break;
				default:
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
			}
			actionButton.setLayoutParams(params);
			try {
				// The cast requires the button's background to be a GradientDrawable.
				// Color.parseColor throws IllegalArgumentException for a malformed colour string,
				// and the catch below turns that into a hidden button.
				GradientDrawable background = (GradientDrawable) actionButton.getBackground();
				background.setColor(Color.parseColor(slide.getButtonColor()));
				actionButton.setTextColor(Color.parseColor(slide.getButtonTextColor()));
				actionButton.setText(slide.getButtonText());
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A click pauses the slide show: the countdown and an image slide's
						// pending advance are dropped, so the page opened below stays until it is
						// closed or times out.
						if (sliderTimer != null) {
							sliderTimer.cancel();
						}
						actionButton.setVisibility(View.GONE);
						if (slideHandler != null) {
							slideHandler.removeCallbacksAndMessages(null);
						}
						imageView.setVisibility(View.GONE);
						videoView.setVisibility(View.GONE);
						// Each click builds a new WebView inside the container; clearWebView
						// removes and destroys it when the page is left.
						webView = new WebView(context);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						webView.setLayoutParams(lp);
						webViewContainer.addView(webView);
						webView.setWebViewClient(new WebViewClient());
						webView.getSettings().setJavaScriptEnabled(true);
						webView.loadUrl(slide.getButtonUrl());
						// performClick keeps click accessibility events for a view with a touch
						// listener, and returning false lets the WebView handle the touch
						// normally. Each finger lift restarts the idle countdown.
						webView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent motionEvent) {
								view.performClick();
								if ((view == webView) && (motionEvent.getAction() == MotionEvent.ACTION_UP)) {
									sliderTimer.cancel();
									// 180000 ms in 1000 ms steps is three minutes; a touch-up
									// after two and a half minutes starts a fresh three minutes
									// instead of adding time.
									sliderTimer = new CountdownTimer(180000L, 1000L, new OnFinishListener() {
										@Override
										public void onFinish() {
											clearWebView();
											showNextSlide();
										}
									});
									sliderTimer.start();
								}
								return false;
							}
						});
						// Closing ends the page early, removes the WebView and continues with the
						// next slide.
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								sliderTimer.cancel();
								clearWebView();
								closeButton.setVisibility(View.GONE);
								showNextSlide();
							}
						});
						closeButton.setVisibility(View.VISIBLE);
						// The countdown starts when the page opens, so an untouched page closes
						// itself after three minutes and the show continues.
						sliderTimer = new CountdownTimer(180000L, 1000L, new OnFinishListener() {
							@Override
							public void onFinish() {
								clearWebView();
								closeButton.setVisibility(View.GONE);
								showNextSlide();
							}
						});
						sliderTimer.start();
					}
				});
			} catch (IllegalArgumentException ignored) {
				actionButton.setVisibility(View.GONE);
			}
		} else {
			actionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Alle Aktivitäten stoppen und den Startbildschirm anzeigen
	 *
	 * @param message anzuzeigender Status, null für die Standardmeldung
	 */
	private void stopPlayback(String message) {
		// Timers are cancelled even when nothing is playing, so a pending advance or countdown
		// cannot restart the show after a stop.
		cancelTimers();
		if (playing) {
			playing = false;
			clearWebView();
			closeButton.setVisibility(View.GONE);
			videoView.stopPlayback();
			imageView.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			progressContainer.setVisibility(View.GONE);
			exitFullscreen();
			// A null message selects the default stopped text; the image path passes an
			// OutOfMemoryError's message here instead.
			if (message == null)
				statusText.setText(R.string.status_playback_stopped);
			else
				statusText.setText(message);
		}
	}

	/**
	 * Slide anzeigen
	 *
	 * @param slideId ID der Slide, -1 wenn die nächste Slide in der Liste verwendet wird
	 */
	@SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
	private void showSlide(int slideId) {
		// The markers are reset as soon as a new slide starts, so onResume continues a show only
		// when onPause has recorded a position since then.
		resumePresentationId = -1;
		resumeSlideIndex = -1;
		// A queued presentation takes over at the next slide change; a running video is stopped
		// first and its completion listener removed, so the old video cannot advance the new show.
		if (nextPresentation != null) {
			if (videoView.isPlaying()) {
				videoView.setOnCompletionListener(null);
				videoView.stopPlayback();
				videoView.setVisibility(View.GONE);
			}
			presentation = nextPresentation;
			nextPresentation = null;
		}
		final SlideItem slide;
		// -1 lets PresentationItem choose the next slide; any other value looks the slide up by
		// its ID.
		if (slideId == -1)
			slide = presentation.nextSlide();
		else
			slide = presentation.findSlideById(slideId);
		// Wenn die Slide nicht mehr gültig ist zur nächsten Slide springen.
		if (!slide.isWithinValidity()) {
			// A slide outside its validity is still marked enabled, which onPause counts as shown,
			// before the show skips to the next one.
			slide.setEnabled(true);
			showNextSlide();
			return;
		}
		// Wenn die Slide nicht für die Wiedergabe eingeplant ist,
		// zur nächsten Slide springen.
		boolean displaySlide = slide.isScheduledToday();
		// The mark is set before the schedule test, so a slide not scheduled for today also counts
		// as passed.
		slide.setEnabled(true);
		if (!displaySlide) {
			showNextSlide();
			return;
		}
		// Sofern konfiguriert Overlay bzw. Schaltflächen anzeigen
		hideOverlays();
		// Overlays and the button are set before the content, and clearWebView removes the
		// previous slide's WebView so that only one exists.
		applyOverlayText(slide);
		applyActionButton(slide);
		clearWebView();
		// Slide-Typ je nach Slide-Konfiguration anpassen
		switch (slide.getSlideType()) {
			case "video": {
				// Element ist ein Video
				videoView.setVisibility(View.VISIBLE);
				// Both VideoView listeners advance the show: completion does so at the end of the
				// video, and the error listener returns true, so VideoView treats the error as
				// handled and the show moves on.
				imageView.setVisibility(View.GONE);
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						showNextSlide();
						return true;
					}
				});
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						showNextSlide();
					}
				});
				// startPresentation has checked that this file exists before playback started.
				videoView.setVideoPath(slide.getPresentationPath());
				videoView.start();
				break;
			}
			case "image": {
				// Element ist ein Bild
				imageView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				ImageView.ScaleType scale;
				// Any value other than the six listed falls through to FIT_XY, which stretches the
				// image to the view.
				switch (slide.getContentScaleType()) {
					case "center":
						scale = ImageView.ScaleType.CENTER;
						break;
					case "centerCrop":
						scale = ImageView.ScaleType.CENTER_CROP;
						break;
					case "centerInside":
						scale = ImageView.ScaleType.CENTER_INSIDE;
						break;
					case "fitCenter":
						scale = ImageView.ScaleType.FIT_CENTER;
						break;
					case "fitEnd":
						scale = ImageView.ScaleType.FIT_END;
						break;
					case "fitStart":
						scale = ImageView.ScaleType.FIT_START;
						break;
					case "fitXY":
					default:
						scale = ImageView.ScaleType.FIT_XY;
						break;
				}
				imageView.setScaleType(scale);
				// BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves
				// the image view empty while the slide's timer still runs; only running out of
				// memory stops the show.
				File file = new File(slide.getPresentationPath());
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				} catch (OutOfMemoryError ex) {
					stopPlayback(ex.getLocalizedMessage());
					return;
				}
				imageView.setImageBitmap(bitmap);
				// The duration is in seconds; for example 8 gives 8 × 1000 = 8000 ms before the
				// next slide.
				slideHandler = new Handler();
				slideHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showNextSlide();
					}
				}, slide.getSlideDuration() * 1000);
				break;
			}
			case "website":
			case "html": {
				// Element ist eine Website oder HTML-Inhalte
				videoView.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				// Website and HTML slides each get a new JavaScript-enabled WebView that fills the
				// container; it stays until clearWebView runs for the next slide or a stop.
				webView = new WebView(context);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				webView.setLayoutParams(lp);
				webViewContainer.addView(webView);
				webView.setWebViewClient(new WebViewClient());
				webView.getSettings().setJavaScriptEnabled(true);
				if (slide.getSlideType().equals("website")) {
					webView.loadUrl(slide.getWebsiteUrl());
				} else if (slide.getSlideType().equals("html")) {
					// A missing HTML body skips the slide; the WebView already added is removed by
					// clearWebView when showSlide runs for the next slide.
					if (slide.getHtml() == null) {
						showNextSlide();
						return;
					}

					byte[] decode = Base64.decode(slide.getHtml(), Base64.DEFAULT);
					// The Base64 payload is decoded and turned into text with the platform default
					// charset.
					String html = new String(decode);
					// Medien-Verzeichnis bereinigen
					html = html.replaceAll("media/_[0-9]+/", "");
					// Bilder-Pfade bereinigen
					html = html.replaceAll("<img[^>]+src=\"media/_[0-9]+/([^\">]+)\"", "<img src=\"$1\"");
					// The replacement above strips every folder prefix of the form media/_ plus
					// digits, so src="media/_12/logo.png" becomes src="logo.png", and that name
					// resolves against this base URL, the media folder in the app's external files
					// directory.
					String baseUrl = "file:///" + context.getExternalFilesDir(null) + "/media/";
					webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", "");
				}
				// Any finger lift on the page restarts the countdown at the slide's full idle
				// time, so the slide stays as long as someone keeps using it.
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						view.performClick();
						if ((view == webView) && (motionEvent.getAction() == MotionEvent.ACTION_UP)) {
							if (sliderTimer != null) sliderTimer.cancel();
							// websiteIdle is in seconds; a value of 30 gives a 30000 ms countdown
							// that ticks every second.
							sliderTimer = new CountdownTimer(slide.getWebsiteIdle() * 1000, 1000L, new OnFinishListener() {
								@Override
								public void onFinish() {
									clearWebView();
									showNextSlide();
								}
							});
							sliderTimer.start();
						}
						return false;
					}
				});
				// The first countdown starts at once, so a page nobody touches advances after the
				// idle time.
				sliderTimer = new CountdownTimer(slide.getWebsiteIdle() * 1000, 1000L, new OnFinishListener() {
					@Override
					public void onFinish() {
						clearWebView();
						showNextSlide();
					}
				});
				sliderTimer.start();
				break;
			}
		}
	}

	/**
	 * Laufenden Overlay-Text anzeigen
	 *
	 * @param slide Slide mit Konfiguration für den Overlay-Text
	 */
	private void applyScrollingText(final SlideItem slide) {
		// Size is in scaled pixels; a colour string that Color.parseColor cannot read falls back
		// to white.
		overlayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, slide.getScrollTextSize());
		try {
			overlayTextView.setTextColor(Color.parseColor(slide.getScrollTextColor()));
		} catch (IllegalArgumentException ignored) {
			overlayTextView.setTextColor(Color.WHITE);
		}
		overlayTextView.setVisibility(View.VISIBLE);
		overlayTextView.setText(slide.getScrollText());
		scrollView.setVisibility(View.VISIBLE);
		dimmer.setVisibility(View.VISIBLE);
		// Dimmer and scroll view get the same rules, so the dim band sits behind the text.
		RelativeLayout.LayoutParams dimmerParams = (RelativeLayout.LayoutParams) dimmer.getLayoutParams();
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
		// Position des Overlays setzen
		dimmerParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		dimmerParams.removeRule(RelativeLayout.CENTER_VERTICAL);
		dimmerParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dimmerParams.setMargins(0, 0, 0, 0);
		textParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		textParams.removeRule(RelativeLayout.CENTER_VERTICAL);
		textParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textParams.setMargins(0, 0, 0, 0);
		// "top" and the default bottom place band and text 25 pixels from the edge through
		// margins, and "middle" centres both without a margin; any value other than "top" or
		// "middle" puts them at the bottom.
		switch (slide.getScrollTextPosition()) {
			case "top":
				dimmerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				dimmerParams.setMargins(0, 25, 0, 0);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				textParams.setMargins(0, 25, 0, 0);
				break;
			case "middle":
				dimmerParams.addRule(RelativeLayout.CENTER_VERTICAL);
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
			default:
				dimmerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				dimmerParams.setMargins(0, 0, 0, 25);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				textParams.setMargins(0, 0, 0, 25);
				break;
		}
		dimmer.setLayoutParams(dimmerParams);
		scrollView.setLayoutParams(textParams);
		// The text's width is known only after layout, so the animation is built in a one-shot
		// global layout listener; if the observer is no longer alive, no animation starts.
		ViewTreeObserver vto = overlayTextView.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int textWidth = overlayTextView.getMeasuredWidth();
					int textHeight = overlayTextView.getMeasuredHeight();
					RelativeLayout.LayoutParams dp = (RelativeLayout.LayoutParams) dimmer.getLayoutParams();
					dp.height = textHeight;
					dimmer.setLayoutParams(dp);
					// The text travels from just off the right edge, at a translation equal to the
					// root width, until its end has left the left edge, at minus its own width.
					scrollAnimator = ObjectAnimator.ofFloat(overlayTextView, "translationX", rootView.getMeasuredWidth(), -textWidth);
					// Speed is fixed at 175 pixels per second over the whole path: a 1920 px root
					// and 1580 px of text give 1000 × 3500 / 175 = 20000 ms per pass, repeated
					// from the start until hideOverlays cancels it.
					int scrollDuration = (int) (1000f * (rootView.getMeasuredWidth() + textWidth) / 175f);
					scrollAnimator.setDuration(scrollDuration);
					scrollAnimator.setRepeatCount(ObjectAnimator.INFINITE);
					scrollAnimator.setRepeatMode(ObjectAnimator.RESTART);
					scrollAnimator.setInterpolator(new LinearInterpolator());
					scrollAnimator.start();
					// Removing the listener keeps later layouts from creating another animator for
					// the same slide.
					overlayTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Statischen Overlay-Text anzeigen
	 *
	 * @param slide Slide mit Konfiguration für den Overlay-Text
	 */
	private void applyStaticText(final SlideItem slide) {
		// Same styling rules as the scrolling overlay: size in sp, and white when the colour
		// cannot be parsed.
		staticTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, slide.getScrollTextSize());
		try {
			staticTextView.setTextColor(Color.parseColor(slide.getScrollTextColor()));
		} catch (IllegalArgumentException ignored) {
			staticTextView.setTextColor(Color.WHITE);
		}
		staticTextView.setVisibility(View.VISIBLE);
		staticTextView.setText(slide.getScrollText());
		dimmer.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams dimmerParams = (RelativeLayout.LayoutParams) dimmer.getLayoutParams();
		RelativeLayout.LayoutParams staticParams = (RelativeLayout.LayoutParams) staticTextView.getLayoutParams();
		// Position des Overlays setzen
		dimmerParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		dimmerParams.removeRule(RelativeLayout.CENTER_VERTICAL);
		dimmerParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dimmerParams.setMargins(0, 0, 0, 0);
		staticParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		staticParams.removeRule(RelativeLayout.CENTER_VERTICAL);
		staticParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		staticParams.setMargins(0, 0, 0, 0);
		// Same placement as the scrolling text: a 25-pixel margin at top or bottom, centred for
		// "middle", and bottom for anything else.
		switch (slide.getScrollTextPosition()) {
			case "top":
				dimmerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				dimmerParams.setMargins(0, 25, 0, 0);
				staticParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				staticParams.setMargins(0, 25, 0, 0);
				break;
			case "middle":
				dimmerParams.addRule(RelativeLayout.CENTER_VERTICAL);
				staticParams.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
			default:
				dimmerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				dimmerParams.setMargins(0, 0, 0, 25);
				staticParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				staticParams.setMargins(0, 0, 0, 25);
				break;
		}
		dimmer.setLayoutParams(dimmerParams);
		staticTextView.setLayoutParams(staticParams);
		ViewTreeObserver vto = staticTextView.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// After layout the dimmer takes the static text's measured height once, then
					// the listener removes itself.
					int textHeight = staticTextView.getMeasuredHeight();
					RelativeLayout.LayoutParams dp = (RelativeLayout.LayoutParams) dimmer.getLayoutParams();
					dp.height = textHeight;
					dimmer.setLayoutParams(dp);
					staticTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Web-Darstellung zurücksetzen
	 * <p/>
	 * Das Webview wird entfernt und freigegeben.
	 */
	private void clearWebView() {
		// Does nothing when no page is open. Loading a blank page before destroy stops the old
		// content, and nulling the field makes later calls no-ops until a new WebView is created.
		if (webView != null) {
			webView.setTag(null);
			webView.clearHistory();
			webView.removeAllViews();
			webView.loadUrl("about:blank");
			webView.destroy();
			webViewContainer.removeView(webView);
			webView = null;
		}
	}

	/**
	 * Zuletzt gewählte Präsentation laden und abspielen.
	 */
	private void resumePresentation() {
		// Reads the source and ID stored by the registration, picker or loader paths; -1 marks a
		// value that was never stored.
		int presentationSource = preferences.getInt("presentationSource", -1);
		int presentationId = preferences.getInt("presentationId", -1);
		if (presentationId > 0) {
			// Source 2 downloads through PresentationItem.DownloadTask and starts as soon as that
			// finishes; other sources use the store and fall back to the server.
			if (presentationSource == 2) {
				PresentationItem.DownloadTask downloader = new PresentationItem.DownloadTask(context, new DownloadCallback() {
					@Override
					public void onDownloadError(OperationResult result) {
						// The task's "[ downloading ]" message is shown as the localised
						// already-downloading text; any other message is shown as it is.
						if (result.getMessage().equals("[ downloading ]"))
							showDialog(getString(R.string.refresh_presentation), getString(R.string.presentation_already_downloading));
						else
							showDialog(getString(R.string.refresh_presentation), result.getMessage());
					}

					@Override
					public void onDownloadSuccess(PresentationItem item) {
						presentation = item;
						startPresentation();
					}
				}, false);
				downloader.execute();
			} else {
				// A presentation missing from the store is fetched from the server and saved; a
				// stored one only needs its slides.
				presentation = store.loadPresentation(presentationId);
				if (presentation == null) {
					// Präsentation laden und Medien speichern
					statusText.setText(R.string.status_loading_presentation);
					downloadPresentation(presentationId);
				} else {
					// Slides aus dem Speicher laden
					statusText.setText(R.string.status_loading_elements);
					loadAndPlayPresentation(false);
				}
			}
		} else {
			// No stored presentation ID, so only the reconnect status is shown and nothing plays.
			statusText.setText(R.string.status_reconnect_device);
		}
	}

	@SuppressLint("InflateParams")
    private void pickPresentation() {
		// store.clearAll runs before the request, and each listed presentation is saved as it is
		// read, before the picker opens.
		store.clearAll();
		new PresentationListLoader(new PresentationListLoadListener() {
			@Override
			public void onSuccess(PresentationListResponse response) {
				List<PresentationItem> list = new ArrayList<>();
				for (PresentationItem item : response.getData()) {
					list.add(item);
					store.savePresentation(item);
				}
				showPresentationPicker(list);
			}

			@Override
			public void onError(VolleyError error) {
				// The value 401 selects the login-required message; any other error, also one
				// without a response, shows its own text.
				if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
					statusText.setText(R.string.status_login_required);
				} else {
					statusText.setText(error.getLocalizedMessage());
				}
			}
		}).run();
	}

	/**
	 * Activity im Vollbild anzeigen
	 * <p/>
	 * Die Actionbar wird ausgeblendet sowie die Navigationsschaltflächen
	 * am unteren Bildschirmrand. Das Display bleibt aktiv.
	 */
	private void enterFullscreen() {
		// The window flags keep the screen on and drop the status bar at once; the navigation bar
		// is hidden 300 ms later by hideUiRunnable.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		controlsView.setVisibility(View.GONE);
		// A pending show from a recent exitFullscreen is dropped so that it cannot bring the bars
		// back after fullscreen starts.
		hideHandler.removeCallbacks(showUiRunnable);
		hideHandler.postDelayed(hideUiRunnable, 300L);
	}

	/**
	 * Die nächste Slide anzeigen.
	 */
	private void showNextSlide() {
		showSlide(-1);
	}

	private void reloadPresentation() {
		// Reloads the current presentation from the server after stopping timers and removing page
		// and countdown views; loadAndPlayPresentation(true) then passes silent to any media
		// download.
		cancelTimers();
		clearWebView();
		progressContainer.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		// PresentationLoader replaces both the stored copy and the presentation field before
		// loadAndPlayPresentation reads its ID.
		new PresentationLoader(presentation.getPresentationId(), new PresentationLoadListener() {
			@Override
			public void onSuccess() {
				loadAndPlayPresentation(true);
			}

			@Override
			public void onError(String message) {
				showDialog(getString(R.string.dialog_title_error_loading) + " at reloadPresentation()", message);
			}
		}).run();
	}

	/**
	 * Eingeblendete Text-Overlays ausblenden
	 */
	private void hideOverlays() {
		// Cancelling the animator before hiding stops the endless scroll from running behind a
		// hidden view.
		if (scrollAnimator != null) {
			scrollAnimator.cancel();
		}
		staticTextView.setVisibility(View.GONE);
		overlayTextView.setVisibility(View.GONE);
		scrollView.setVisibility(View.GONE);
		dimmer.setVisibility(View.GONE);
	}

	/**
	 * Alle Timer aufräumen
	 */
	private void cancelTimers() {
		// Die Wiedergabe ist an Handler und Timer gebunden, die daher zuerst
		// abgeschaltet werden müssen.
		if (presentationHandler != null) presentationHandler.removeCallbacksAndMessages(null);
		// Nulling the handler and the timer lets the later null checks skip them.
		if (slideHandler != null) {
			slideHandler.removeCallbacksAndMessages(null);
			slideHandler = null;
		}
		if (sliderTimer != null) {
			sliderTimer.cancel();
			sliderTimer = null;
		}
	}

	/**
	 * Fullscreen beenden
	 */
	@SuppressLint("InlinedApi")
    private void exitFullscreen() {
		// Undoes enterFullscreen: window flags first, then the saved system UI visibility, then
		// the controls 300 ms later.
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
		getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
		// A pending hide from a recent enterFullscreen is dropped, or it would set the immersive
		// flags again after this exit.
		hideHandler.removeCallbacks(hideUiRunnable);
		hideHandler.postDelayed(showUiRunnable, 300L);
	}

	/**
	 * Die aktuelle Präsentation starten.
	 */
	private void startPresentation() {
		// Prüfen, ob alle erforderlichen Dateien vorhanden sind
		boolean playable = true;
		// Only image and video slides depend on local files; web and HTML slides are not checked.
		// The first missing file shows a toast and triggers a reload instead of a start.
		for (int i = 0; i < presentation.getSlides().size(); i++) {
			SlideItem slide = presentation.getSlides().get(i);
			if ((slide.getSlideType().equals("image")) || (slide.getSlideType().equals("video"))) {
				File f = new File(slide.getPresentationPath());
				if (!f.exists()) {
					String msg = "Die Datei " + f.getName() + " existiert nicht.\r\nLade Präsentation erneut herunter…";
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					playable = false;
					break;
				}
			}
		}
		if (!playable) {
			reloadPresentation();
			return;
		}
		// Startup order: fullscreen and the licence check first, then timers and any running video
		// are cleared before the slides are reset and the first slide is shown.
		statusText.setText(R.string.status_starting_presentation);
		enterFullscreen();

		// Status der Lizenz setzen
		showLicenseStatus();

		// Präsentationstimer löschen
		cancelTimers();

		// A video left running by an earlier show is stopped without its completion listener, so
		// it cannot call showNextSlide on the new list.
		if (videoView.isPlaying()) {
			videoView.setOnCompletionListener(null);
			videoView.stopPlayback();
			videoView.setVisibility(View.GONE);
		}

		// Slides zurücksetzen
		OperationResult operationResult = presentation.resetSlides();
		// If resetSlides fails, the show does not start: fullscreen is left, its message is shown,
		// and playing is not set here.
		if (!operationResult.isSuccess()) {
			exitFullscreen();
			showDialog(getString(R.string.dialog_title_error_playing), operationResult.getMessage());
			return;
		}

		playing = true;
		// Soll die Präsentation in bestimmten Abständen erneuert werden?
		if (presentation.getRefresh().equals("interval") || presentation.getRefresh().equals("auto")) {
			// Minutes become milliseconds: 15 gives 15 × 60 × 1000 = 900000 ms between checks, and
			// the first check runs one period after the start.
			final int delayMillis = presentation.getMinutes() * 60 * 1000;
			final Runnable refreshRunnable = new Runnable() {
				@Override
				public void run() {
					// Presentations in state 2 are checked for changes through ModifiedCheckTask
					// and downloaded again when changed; others fetch current data from the server
					// and reload when it is marked tainted.
					if (presentation.getState() == 2) {
						PresentationItem.ModifiedCheckTask checkTask = new PresentationItem.ModifiedCheckTask(context,
								new PresentationItem.ModifiedCallback() {
									@Override
									public void onCheckComplete(boolean tainted) {
										if (tainted) {
											// By now run has already re-posted itself, so this
											// removes that next check; the restarted presentation
											// schedules its own.
											presentationHandler.removeCallbacksAndMessages(null);
											PresentationItem.DownloadTask downloader = new PresentationItem
													.DownloadTask(context, new DownloadCallback() {
												@Override
												public void onDownloadError(OperationResult result) {
													showDialog(getString(R.string.refresh_presentation),
															result.getMessage());
												}

												@Override
												public void onDownloadSuccess(PresentationItem item) {
													presentation = item;
													startPresentation();
												}
											}, true);
											// On success startPresentation runs again with the new
											// item, which starts a fresh refresh schedule.
											downloader.execute();
										}
									}
								});
						checkTask.execute();
					} else {
						new PresentationInfoLoader(new StatusListener() {
							@Override
							public void onSuccess(String response) {
								PresentationResponse presentationResponse = new GsonBuilder().create().fromJson(response, PresentationResponse.class);
								// A null or unsuccessful response leaves the presentation playing
								// unchanged.
								if ((presentationResponse != null) && presentationResponse.isSuccess()) {
									PresentationItem item = presentationResponse.getData();
									StubModel instructions = item.getInstructions();
									if (instructions != null) {
										instructions.getOperation();
										throw null;
									}
									if (item.isTainted()) {
										reloadPresentation();
									}
								}
							}

							@Override
							public void onError(String message) {
								statusText.setText(message);
							}
						}).run();
					}
					// The runnable re-posts itself after each check, so checks continue every
					// period until cancelTimers or the removal above clears the handler.
					presentationHandler.postDelayed(this, delayMillis);
				}
			};
			presentationHandler.postDelayed(refreshRunnable, delayMillis);
		}
		// The first slide starts right away; later slides follow from each slide's own timer or
		// listener.
		showNextSlide();
	}

	/**
	 * Wiedergabe beenden
	 */
	private void exitPlayback() {
		// Used by the exit button and the exit gesture; stopPlayback(null) shows the default
		// stopped text.
		stopPlayback(null);
	}

	/**
	 * Shows a licence banner for the current presentation once the server answers. Revoked is
	 * tested first, then expired, with the runtime text filled into the format string, then the
	 * device limit. Only the first match is shown, and a licence that passes all three hides the
	 * banner.
	 */
	private void showLicenseStatus() {
		final LinearLayout licenseContainer = (LinearLayout) findViewById(R.id.license_container);
		final TextView licenseMessage = (TextView) findViewById(R.id.license_message);
		new LicenseLoader(presentation.getLicenseId(), new LicenseListener() {
			@Override
			public void onLicense(LicenseInfo license) {
				if (!license.isLicenseActive()) {
					licenseContainer.setVisibility(View.VISIBLE);
					licenseMessage.setText(getString(R.string.status_license_revoked));
				} else if (license.isLicenseExpired()) {
					licenseContainer.setVisibility(View.VISIBLE);
					licenseMessage.setText(String.format(getString(R.string.status_license_expired), license.getLicenseRuntimeText()));
				} else if (license.isOverDeviceLimit()) {
					licenseContainer.setVisibility(View.VISIBLE);
					licenseMessage.setText(getString(R.string.status_license_limit_reached));
				} else {
					licenseContainer.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(String message) {
				showDialog(getString(R.string.status_license_dialog), message);
			}
		}).run();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flag dismisses a non-secure keyguard, so the show appears without unlocking
		// the device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		context = this;
		store = new PresentationDao(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		setContentView(R.layout.activity_main);
		GestureOverlayView gesture = (GestureOverlayView) findViewById(R.id.gesture_overlayview);
		gesture.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestureLibrary.load()) {
			finish();
		}

		rootView = (RelativeLayout) findViewById(R.id.root_view);
		webViewContainer = (FrameLayout) findViewById(R.id.webview_container);
		controlsView = (RelativeLayout) findViewById(R.id.controls_view);
		dimmer = findViewById(R.id.dimmer);
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollview);
		overlayTextView = (TextView) findViewById(R.id.textview);
		staticTextView = (TextView) findViewById(R.id.static_textview);
		imageView = (ImageView) findViewById(R.id.image_view);
		videoView = (VideoView) findViewById(R.id.video_view);
		actionButton = (Button) findViewById(R.id.button);
		statusText = (TextView) findViewById(R.id.status_text);
		connectionPin = (TextView) findViewById(R.id.connection_pin);
		progressContainer = (RelativeLayout) findViewById(R.id.progress_container);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressText = (TextView) findViewById(R.id.progress_text);
		closeButton = (ImageButton) findViewById(R.id.close_button);

		// Buttons
		Button exitButton = (Button) findViewById(R.id.button_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitPlayback();
			}
		});

		// Sources 2 and 3 skip the token check and the sync service and go straight to
		// resumePresentation.
		int source = preferences.getInt("presentationSource", -1);
		if ((source != 2) && (source != 3)) {
			if (preferences.getString("DeviceToken", null) == null) {
				// Noch nicht registriert; Gerät anmelden
				statusText.setText(R.string.status_checking_network);
				// An unregistered device starts the network check after 1.5 s and returns;
				// registration and polling then lead to playback without resumePresentation.
				reconnectHandler.postDelayed(checkNetworkRunnable, 1500);
				return;
			} else {
				// A registered device reports its creation to LogService before resuming.
				startSyncService("onCreate");
			}
		}
		resumePresentation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		startSyncService("onDestroy");
		// Network checks, status polls and the show's timers end with the activity.
		cancelTimers();
		reconnectHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Auf Geräte-Geste prüfen
	 *
	 * @param overlay View, auf dem die Geste ausgeführt wurde
	 * @param gesture ausgeführte Geste
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Every prediction scoring above 8.0 and named "DIS-SHOW U" stops playback; a second match
		// only cancels timers again, since playing is already false.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions) {
			if (prediction.score > 8.0) {
				if (prediction.name.equals("DIS-SHOW U")) {
					exitPlayback();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_play:
				// Play resumes the stored choice, pick reloads the list from the server, and about
				// shows the version with the imprint text.
				resumePresentation();
				return true;
			case R.id.action_pick:
				pickPresentation();
				return true;
			case R.id.action_about:
				String version;
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

				} catch (PackageManager.NameNotFoundException ex) {
					// Without a version name no dialog is shown, though the item still counts as
					// handled.
					return true;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
				builder.setTitle(getString(R.string.app_name) + " v" + version);
				builder.setMessage(R.string.imprint);
				builder.show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		startSyncService("onPause");
		super.onPause();
		// Only an image slide's pending advance is dropped here; a running countdown or video
		// keeps going until onResume stops it.
		if (slideHandler != null) {
			slideHandler.removeCallbacksAndMessages(null);
		}
		// While playing, the presentation and the 1-based position of the slide on screen (the
		// number of slides already shown) are kept for onResume.
		if (playing) {
			resumePresentationId = presentation.getPresentationId();
			resumeSlideIndex = 0;
			for (SlideItem slide : presentation.getSlides()) {
				if (slide.isEnabled()) resumeSlideIndex++;
			}
		}
	}

	@Override
	protected void onResume() {
		startSyncService("onResume");
		super.onResume();
		// Both values come from onPause while playing; a positive count means at least one slide
		// had been reached.
		if ((resumePresentationId > 0) && (resumeSlideIndex > 0)) {
			enterFullscreen();
			List<SlideItem> slides = store.loadSlides(resumePresentationId);
			// The stored slides replace the list, and those up to the one on screen count as shown,
			// so the show goes on with the next slide. A website or HTML slide's countdown or a
			// video, left running by onPause, is stopped so that it cannot advance the show a
			// second time.
			if (sliderTimer != null) sliderTimer.cancel();
			videoView.setOnCompletionListener(null);
			videoView.stopPlayback();
			presentation.getSlides().clear();
			presentation.setSlides(slides);
			for (SlideItem slide : presentation.getSlides().subList(0, resumeSlideIndex)) slide.setEnabled(true);
			showNextSlide();
		}
	}

	@Override
	protected void onStop() {
		startSyncService("onStop");
		super.onStop();
	}


	/**
	 * Receives the raw JSON body; PresentationInfoLoader passes the response on unparsed, and the
	 * refresh check parses it.
	 */
	public interface StatusListener {
		void onSuccess(String json);

		void onError(String message);
	}

	/**
	 * onSuccess gets the connection PIN, which has already been stored in preferences.
	 */
	public interface DeviceRegistrationListener {
		void onSuccess(String pin);

		void onError(String message);
	}

	/**
	 * onLicense gets the Gson-parsed licence, with dates read using the loader's date pattern.
	 */
	public interface LicenseListener {
		void onLicense(LicenseInfo license);

		void onError(String message);
	}

	/**
	 * onSuccess carries no data: the loader has already set and saved the presentation field, and
	 * listeners read it from there.
	 */
	public interface PresentationLoadListener {
		void onSuccess();

		void onError(String message);
	}

	/**
	 * Errors stay a VolleyError so that the caller can read the HTTP status, as pickPresentation
	 * does for 401.
	 */
	public interface PresentationListLoadListener {
		void onSuccess(PresentationListResponse presentations);

		void onError(VolleyError error);
	}

	/**
	 * Eine einfache Countdown-Anzeige
	 *
	 * Der Countdown kann erzeugt und gestartet werden; es muss dabei nur eine
	 * Callback-Methode übergeben werden, die nach Ablauf des Zählers ausgelöst
	 * wird.
	 *
	 * Um den Countdown vorzeitig zu beenden genügt eine Zeile Code:
	 *
	 * countdownTimer.cancel();
	 *
	 * Der Timer blendet als Side-Effect das Overlay ein, das den Countdown anzeigt.
	 */
	private class CountdownTimer {
		/**
		 * Remaining time and step are ints cast from the long constructor arguments.
		 */
		private int remainingMillis;
		private int intervalMillis;
		private OnFinishListener onFinish;
		private Handler handler;

		/**
		 * Building a timer already shows the progress overlay at its full value, before start is
		 * called.
		 */
		CountdownTimer(long duration, long interval, OnFinishListener onFinish) {
			remainingMillis = (int) duration;
			intervalMillis = (int) interval;
			this.onFinish = onFinish;
			handler = new Handler();
			progressBar.setMax(remainingMillis);
			progressBar.setProgress(remainingMillis);
			// Integer division happens before Math.round, so seconds are truncated: 180000 ms
			// shows 180, and 1999 ms shows 1.
			int seconds = Math.round(remainingMillis / 1000);
			progressText.setText(String.format(Locale.GERMANY, "%d", seconds));
			progressContainer.setVisibility(View.VISIBLE);
		}

		/**
		 * Timer starten
		 *
		 * Ein Runnable dient als Timer-Callback; bei jeder Ausführung wird die
		 * Intervallzeit vom verbleibenden Zeitraum abgezogen. Ist keine Zeit
		 * mehr übrig, wird die Callback-Methode ausgeführt und das Overlay
		 * ausgeblendet.
		 */
		void start() {
			// Each tick shows the remaining time, then either finishes or subtracts one step and
			// re-posts. For 3000 ms in 1000 ms steps the display reads 3, 2, 1, 0 after one to
			// four seconds, and onFinish runs at the 0 tick, one step after the nominal duration.
			Runnable timerRunnable = new Runnable() {
				@Override
				public void run() {
					progressBar.setProgress(remainingMillis);
					int seconds = Math.round(remainingMillis / 1000);
					progressText.setText(String.format(Locale.GERMANY, "%d", seconds));
					if (remainingMillis <= 0) {
						onFinish.onFinish();
						// The overlay is hidden after the callback returns.
						progressContainer.setVisibility(View.GONE);
					} else {
						remainingMillis -= intervalMillis;
						handler.postDelayed(this, intervalMillis);
					}
				}
			};
			// The first tick comes after one interval, not at once.
			handler.postDelayed(timerRunnable, intervalMillis);
		}

		/**
		 * Timer anhalten
		 */
		void cancel() {
			// Removing every message on this timer's own handler stops its ticks and leaves other
			// timers' handlers alone; the shared progress overlay is hidden.
			handler.removeCallbacksAndMessages(null);
			progressContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Slide-Daten laden
	 * <p/>
	 * Lädt die Informationen zu allen Slides der aktuellen Präsentation und
	 * speichert diese in der Datenbank.
	 */
	private class SlidesLoader implements Runnable {
		private int presentationId;
		private SlidesListener listener;

		SlidesLoader(int presentationId, SlidesListener listener) {
			this.presentationId = presentationId;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Fetches the slide list for one presentation. prepareSlides must succeed before the
			// stored slides are replaced; otherwise the directory error is reported and the store
			// is left as it was.
			ApiClient.request(getApplicationContext(),
					RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue(),
					Request.Method.GET, "/presentation/" + presentationId + "/slides", null,
					new ApiCallback() {
						@Override
						public void onSuccess(String response) {
							SlideList slideList = new GsonBuilder().create().fromJson(response, SlideList.class);
							if (!slideList.prepareSlides(getApplicationContext(), presentationId)) {
								listener.onError(getString(R.string.error_creating_directories));
								return;
							}
							// Old slides of this presentation are deleted before the new ones are
							// saved, so the store holds only the latest list; each slide gets the
							// activity context first.
							store.deleteSlides(presentationId);
							ArrayList<SlideItem> slides = new ArrayList<>();
							for (SlideItem slide : slideList.getSlides()) {
								slide.setContext(context);
								slides.add(slide);
								store.saveSlide(slide);
							}
							listener.onSuccess(slides);
						}

						@Override
						public void onError(VolleyError error) {
							listener.onError(error.getLocalizedMessage());
						}
					});
		}
	}

	/**
	 * Callback für den Ablauf eines CountdownTimer
	 */
	public interface OnFinishListener {
		/**
		 * Überschreibbarer OnFinish-Callback.
		 */
		public void onFinish();
	}

	/**
	 * Requests licence data for one licence and the current presentation and hands the parsed
	 * result to the listener.
	 */
	private class LicenseLoader implements Runnable {
		private int licenseId;
		private LicenseListener listener;

		LicenseLoader(int licenseId, LicenseListener listener) {
			this.licenseId = licenseId;
			this.listener = listener;
		}

		@Override
		public void run() {
			// The first path segment is the licence; the second is the current presentation.
			String url = "/user/license/" + licenseId + "/" + presentation.getPresentationId();
			ApiClient.request(getApplicationContext(),
					RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue(),
					Request.Method.GET, url, null,
					new ApiCallback() {
						@Override
						public void onSuccess(String response) {
							GsonBuilder gsonBuilder = new GsonBuilder();
							// Date fields are read with a year-month-day pattern, followed by a
							// space and hours-minutes-seconds.
							gsonBuilder.setDateFormat("yyyy-MM-dd' 'HH:mm:ss");
							LicenseInfo licenseInfo = gsonBuilder.create().fromJson(response, LicenseInfo.class);
							listener.onLicense(licenseInfo);
						}

						@Override
						public void onError(VolleyError error) {
							// This loader reports getMessage, where the other loaders report
							// getLocalizedMessage.
							listener.onError(error.getMessage());
						}
					});
		}
	}

	/**
	 * Fetches one presentation, replaces its stored copy and sets it as the current presentation
	 * before onSuccess; the earlier presentation field is overwritten as a side effect.
	 */
	private class PresentationLoader implements Runnable {
		private int presentationId;
		private PresentationLoadListener listener;

		PresentationLoader(int presentationId, PresentationLoadListener listener) {
			this.presentationId = presentationId;
			this.listener = listener;
		}

		@Override
		public void run() {
			ApiClient.request(getApplicationContext(),
					RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue(),
					Request.Method.GET, "/presentation/" + presentationId, null,
					new ApiCallback() {
						@Override
						public void onSuccess(String response) {
							store.deletePresentation(presentationId);
							PresentationResponse presentationResponse = new GsonBuilder().create().fromJson(response, PresentationResponse.class);
							presentation = presentationResponse.getData();
							store.savePresentation(presentation);
							listener.onSuccess();
						}

						@Override
						public void onError(VolleyError error) {
							listener.onError(error.getLocalizedMessage());
						}
					});
		}
	}

	private class PresentationListLoader implements Runnable {
		private PresentationListLoadListener listener;

		PresentationListLoader(PresentationListLoadListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			// Fetches all presentations and passes the parsed response to the listener unchanged.
			ApiClient.request(getApplicationContext(),
					RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue(),
					Request.Method.GET, "/presentations", null,
					new ApiCallback() {
						@Override
						public void onSuccess(String response) {
							PresentationListResponse presentations = new GsonBuilder().create().fromJson(response, PresentationListResponse.class);
							listener.onSuccess(presentations);
						}

						@Override
						public void onError(VolleyError error) {
							listener.onError(error);
						}
					});
		}
	}

	/**
	 * Registrierungsdaten generieren und Gerät anmelden.
	 */
	private class DeviceRegistrar implements Runnable {
		/**
		 * Registers the device with the server and hands its connection PIN to the listener.
		 */
		private DeviceRegistrationListener callback;
		private SharedPreferences.Editor prefsEditor;

		DeviceRegistrar(DeviceRegistrationListener callback) {
			this.callback = callback;
			// The editor is taken when the registrar is built and reused for the instance ID and
			// for the returned device data.
			this.prefsEditor = preferences.edit();
		}

		@Override
		public void run() {
			Map<String, String> params = new HashMap<>();
			// A random UUID is made on the first registration and stored, so later registrations
			// from this install send the same instance ID.
			String instanceId = preferences.getString("InstanceID", "");
			if ((instanceId == null) || instanceId.isEmpty()) {
				instanceId = UUID.randomUUID().toString();
				prefsEditor.putString("InstanceID", instanceId);
				prefsEditor.apply();
			}
			// The Build fields describe the device; all are sent as POST parameters together with
			// the instance ID.
			params.put("InstanceID", instanceId);
			params.put("Brand", Build.BRAND);
			params.put("Manufacturer", Build.MANUFACTURER);
			params.put("Model", Build.MODEL);
			params.put("Product", Build.PRODUCT);
			params.put("Version", Build.VERSION.RELEASE);
			params.put("Sdk", String.valueOf(Build.VERSION.SDK_INT));
			ApiClient.request(getApplicationContext(),
					RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue(),
					Request.Method.POST, "/device/queue", params,
					new ApiCallback() {
						@Override
						public void onSuccess(String response) {
							try {
								JSONObject json = new JSONObject(response);
								// If "success" or another field is missing, getBoolean or getInt
								// throws and the error message is reported. A response with
								// success false reports the same message.
								if (json.getBoolean("success")) {
									int deviceId = json.getInt("device_id");
									String pin = json.getString("connection_pin");
									// Device ID and PIN are stored before the listener shows the
									// PIN.
									prefsEditor.putInt("DeviceID", deviceId);
									prefsEditor.putString("ConnectionPIN", pin);
									prefsEditor.apply();
									callback.onSuccess(pin);
								} else {
									callback.onError("Anmeldung des Gerätes fehlgeschlagen");
								}
							} catch (JSONException e) {
								callback.onError("Anmeldung des Gerätes fehlgeschlagen");
							}
						}

						@Override
						public void onError(VolleyError error) {
							callback.onError(error.getLocalizedMessage());
						}
					}
			);
		}
	}

	/**
	 * Aktuelle Daten der Präsentation vom Server abfragen
	 */
	private class PresentationInfoLoader implements Runnable {
		/**
		 * Fetches the current presentation's data and passes the raw body on; the path uses the
		 * presentation field as it stands when run is called.
		 */
		private StatusListener listener;

		PresentationInfoLoader(StatusListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			String path = "/presentation/" + presentation.getPresentationId();
			ApiClient.request(context,
					RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue(),
					Request.Method.GET, path, null,
					new ApiCallback() {
						@Override
						public void onSuccess(String response) {
							listener.onSuccess(response);
						}

						@Override
						public void onError(VolleyError error) {
							listener.onError(error.getLocalizedMessage());
						}
					});
		}
	}

	/**
	 * onSuccess gets slides that SlidesLoader has already saved in the store.
	 */
	public interface SlidesListener {
		void onSuccess(List<SlideItem> slides);

		void onError(String message);
	}
}
