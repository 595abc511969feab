/*
 * A RelativeLayout that loads and shows a full-screen splash ad, either an image or a video,
 * through a BayesAdService created in the constructor. The service is given this view, and the ad*
 * methods store the ad content and forward events to an optional BayesSplashListener. showAd must
 * follow a successful adReady. It lays an overlay over the Activity's content with a countdown
 * close label and an optional source label, then starts a one-second Timer whose ticks reach the
 * handler. At zero, or when the close label is clicked, closeAd hides the overlay and stops the
 * timer and playback.
 */
package com.obvaro.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class BayesSplash extends RelativeLayout implements BayesAdspot{

  private String adspotId;
  private String mediaId;
  private String mediaKey;
  private String adSource;
  private BayesSplashListener listener;
  //ad view
  private TextView closeText;
  private VideoView videoView;
  private RelativeLayout adLayout;
  private Timer timer;
  // properties
  private boolean isAdReady = false;
  private Bitmap bitmap = null;
  /**
   * Video fields keyed by name; showAd reads "duration" as whole seconds and "vurl" as the source
   * path.
   */
  private Hashtable<String,String> video;
  //countdown s
  private int waitSec = 5;
  private boolean isVideo = false;
  /**
   * Stays -1 until showAd parses a video duration.
   */
  private int duration = -1;
  private Context appContext;
  private BayesAdService adService;
  // ticks the countdown once per second
  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what){
              case 1:
                  waitSec --;
                  // Integer division picks the midpoint; a 15-second video reports when waitSec
                  // drops to 7.
                  if(isVideo && waitSec == duration / 2){
                      // video midpoint report
                      adService.reportVideoMid();
                  }
                  if(waitSec != 0){
                      closeText.setText("关闭:" + waitSec);
                  }else{
                      // At zero the end is reported, the timer is stopped and the overlay closed.
                      // An image ad therefore closes after five ticks, about five seconds after
                      // showAd.
                      adService.reportVideoEnd();
                      timer.cancel();
                      closeAd();
                  }
                  break;
              default:
                  break;
          }
      }
  };

  public BayesSplash(Context context, AttributeSet attrs, String adspotId, String mediaId, String mediaKey) {
    super(context, attrs);
    this.adspotId = adspotId;
    this.mediaId = mediaId;
    this.mediaKey = mediaKey;
    this.appContext = context;
    adService = new BayesAdService(appContext, this);
    adService.setAdspotVideoPreload();
  }
  public BayesSplash(Context context, String adspotId, String mediaId, String mediaKey) {
    this(context, null, adspotId, mediaId, mediaKey);
  }
  /**
   * For images, keeps the last bitmap from the table's enumeration and fails through the listener
   * if there is none. For video, keeps the video table instead. isVideo picks the branch, so
   * setIsVideo must run before this, and the ad is marked ready only on success.
   */
  public  void adReady(Hashtable<Integer, String> texts, Hashtable<Integer, Bitmap> images,
                String html,Hashtable<String, String> video,String adSource){
    this.adSource = adSource;
    if(!isVideo){
      for (Enumeration<Bitmap> e = images.elements(); e.hasMoreElements();) {
        bitmap = e.nextElement();
      }
      if(bitmap == null){
        // ad failed
        if (listener != null) {
          listener.onAdFailed();
        }
        return;
      }
    }
    if(isVideo){
      this.video = video;
    }
    isAdReady = true;
    if (listener != null) {
      listener.onAdReady();
    }
  }
  public void adFailed(String result){
    if (listener != null) {
      listener.onAdFailed();
    }
  }
  public void adClick(String link){
    if (listener != null) {
      listener.onAdClick();
    }
  }
  public void adReportOk(int type){
    if (listener != null) {
      listener.onAdReportOk(type);
    }
  }
  public void adReportFailed(int type){
    if (listener != null) {
      listener.onAdReportFailed(type);
    }
  }
  public void adClose(String result){
      if (listener != null) {
        listener.onAdClose();
      }
  }
  /**
   * One-way switch; nothing here resets an instance to image mode.
   */
  public void setIsVideo(){
    this.isVideo = true;
  }
  public boolean getIsVideo(){
    return this.isVideo;
  }
  public String getAdspotId() {
    return adspotId;
  }
  public String getMediaId() {
    return mediaId;
  }
  public String getMediaKey() {
    return mediaKey;
  }
  public void setListener(BayesSplashListener listener) {
    this.listener = listener;
  }
  public void loadAd() {
    adService.loadAd();
  }
  public boolean isAdReady() {
    return isAdReady;
  }

  /**
   * Must follow a successful adReady and needs an Activity context, because appContext is cast to
   * Activity to measure the display and add the overlay.
   */
  public void showAd() {
    if(!isVideo){
      // image
      ImageView iv = new ImageView(appContext);
      iv.setScaleType(ImageView.ScaleType.FIT_XY);
      iv.setImageBitmap(bitmap);
      // ad view onClick
      iv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // An image click hides the overlay, passes the click to the service and stops the
          // countdown, without calling onAdClose.
          adLayout.setVisibility(View.GONE);
          adService.adDidClick(v);
          if(timer != null){
            timer.cancel();
          }
        }
      });

      adLayout = new RelativeLayout(appContext);
      DisplayMetrics dm = new DisplayMetrics();
      ((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
      // The image is sized to the full display in pixels, and FIT_XY stretches it to fill that
      // size.
      LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
      adLayout.addView(iv, relLayoutParams);
      addCloseText(adLayout);
      addAdSourceText(adLayout, adSource);

      RelativeLayout.LayoutParams rlLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ((Activity)appContext).addContentView(adLayout, rlLayout);
      adLayout.bringToFront();
      // countdown timer
      timer = new Timer();
      TimerTask task = new TimerTask(){
          @Override
          public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
          }
      };
      // The first tick comes after one second, then one each second. Each tick only posts a
      // message, because the Timer thread must not touch views.
      timer.schedule(task,1000, 1000);
    }else{
      //video
      videoView = new VideoView(appContext);
      // duration must be an integer string. It also seeds the countdown, so the overlay closes
      // when that many seconds have passed.
      duration = Integer.parseInt(video.get("duration"));
      String vurl = video.get("vurl");
      Uri videoUri = Uri.parse(vurl);
      videoView.setVideoPath(videoUri.toString());
      waitSec = duration;

      adLayout = new RelativeLayout(appContext);
      DisplayMetrics dm = new DisplayMetrics();
      ((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
      LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
      // ad view onClick
      adLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          adLayout.setVisibility(View.GONE);
          adService.adDidClick(v);
          videoView.stopPlayback();
          if(timer != null){
            timer.cancel();
          }
        }
      });

      adLayout.addView(videoView, relLayoutParams);
      addCloseText(adLayout);
      addAdSourceText(adLayout, adSource);
      // start playback
      videoView.start();
      adService.reportVideoStart();

      RelativeLayout.LayoutParams rlLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ((Activity)appContext).addContentView(adLayout, rlLayout);
      adLayout.bringToFront();
      // countdown timer
      timer = new Timer();
      TimerTask task = new TimerTask(){
          @Override
          public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
          }
      };
      timer.schedule(task,1000, 1000);
    }
    // report show
    adService.reportAdShow();
    if (listener != null) {
      listener.onAdShow();
    }
  }

  /**
   * Creates a new closeText showing the current waitSec, so waitSec must already be set; the video
   * branch sets it to the duration first. The handler rewrites this label each tick. It sits at
   * the top right on a translucent grey rounded background.
   */
  public void addCloseText(RelativeLayout parent){
    //close
    closeText = new TextView(appContext);
    closeText.setText("关闭:" + waitSec);
    closeText.setTextColor(0xffffffff);
    closeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(0xff888888);
    gd.setCornerRadius(10);
    gd.setAlpha(100);
    closeText.setBackground(gd);
    RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rLayoutParams.setMargins(0, 0, 5, 5);
    parent.addView(closeText, rLayoutParams);
    closeText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          closeAd();
        }
    });

  }

  /**
   * Adds nothing when adSource is null; otherwise a label with the same style is pinned to the
   * bottom-right corner.
   */
  public void addAdSourceText(RelativeLayout parent, String adSource){
    //ad source
    if(adSource != null){
      TextView adSourceText = new TextView(appContext);
      adSourceText.setText(adSource);
      adSourceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
      GradientDrawable gd = new GradientDrawable();
      gd.setColor(0xff888888);
      gd.setCornerRadius(10);
      gd.setAlpha(100);
      adSourceText.setBackground(gd);
      adSourceText.setTextColor(0xffffffff);
      // bottom right corner
      RelativeLayout.LayoutParams adSourceLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      adSourceLayoutParams.setMargins(0, 0, 5, 5);
      adSourceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      adSourceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      parent.addView(adSourceText, adSourceLayoutParams);
    }
  }
  /**
   * adLayout must already exist, so this needs showAd first. It hides the overlay without removing
   * it, notifies the listener, and stops the timer and any video. Each call fires onAdClose again.
   */
  public void closeAd(){
      adLayout.setVisibility(View.GONE);
      if (listener != null) {
        listener.onAdClose();
      }
      if(timer != null){
        timer.cancel();
      }
      if(videoView != null){
        videoView.stopPlayback();
      }
  }

}
