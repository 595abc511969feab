/*
 * Loads one ad for an adspot, fetches its images and video, and reports tracking events to the
 * ad's tracking URLs. loadAd posts device info from a worker thread, and the JSON reply travels
 * through the handler into processAdReceived, which rebuilds all per-ad tables and starts one
 * download thread per image and, if uncached, one for the video. Every worker thread hands its
 * result back through the handler, so the callbacks to bayesAdspot run on the thread that built
 * this object. Cached videos are recorded in a per-adspot SharedPreferences file and the oldest is
 * evicted once more than MAX_VIDEO_CACHED are stored.
 */
package com.obvaro.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BayesAdService {
	
	private Context appContext;
	private BayesAdspot bayesAdspot;
	
	/**
	 * Message codes for the handler; each success code is paired with an error code, and the
	 * handler passes show, click, video start, video mid and video end results to the spot as
	 * report types 1 to 5.
	 */
	private static final int PIC_RECEIVED = 1;
	private static final int PIC_REQUEST_ERROR = 2;
	
	private static final int AD_RECEIVED = 3;
	private static final int AD_REQUEST_ERROR = 4;
	
	private static final int SHOW_REPORTED = 5;
	private static final int CLICK_REPORTED = 6;
	
	private static final int SHOW_REPORT_ERROR = 7;
	private static final int CLICK_REPORT_ERROR = 8;
	
	private static final int DOWNLOAD_REPORTED = 9;
	private static final int INSTALL_REPORTED = 11;
	private static final int OPEN_REPORTED = 13;
	
	private static final int DOWNLOAD_REPORT_ERROR = 10;
	private static final int INSTALL_REPORT_ERROR = 12;
	private static final int OPEN_REPORT_ERROR = 14;
	
	private static final int VIDEO_START_REPORTED = 15;
	private static final int VIDEO_MID_REPORTED = 17;
	private static final int VIDEO_END_REPORTED = 19;
	
	private static final int VIDEO_START_REPORT_ERROR = 16;
	private static final int VIDEO_MID_REPORT_ERROR = 18;
	private static final int VIDEO_END_REPORT_ERROR = 20;
	
	private static final int VIDEO_CACHED = 21;
	private static final int VIDEO_CACHE_ERROR = 22;
	
	/**
	 * Cap on cached videos; cacheVideo writes two preference entries per video, so
	 * clearOldestVideoCached compares the entry count against twice this value.
	 */
	private static final int MAX_VIDEO_CACHED = 10;
	
	/**
	 * Built once in the constructor and sent as the User-Agent header on every tracking request.
	 */
	private String userAgent;
	
	/**
	 * Tracking URL lists, one per event kind; they stay null until processAdReceived builds them,
	 * so the report methods need a parsed ad first.
	 */
	private ArrayList showReportArrayList;
	private ArrayList clickReportArrayList;
	private ArrayList downloadReportArrayList;
	private ArrayList installReportArrayList;
	private ArrayList openReportArrayList;
	private ArrayList videoStartReportArrayList;
	private ArrayList videoMidReportArrayList;
	private ArrayList videoEndReportArrayList;
	
	private WebView adClickWebView;
	
	/**
	 * Image URLs keyed by the image type from the response; imageTable fills with decoded bitmaps
	 * under the same keys, and the two sizes matching is how the handler knows every image has
	 * arrived.
	 */
	private Hashtable<Integer, String> imageUrlTable;
	private Hashtable<Integer, Bitmap> imageTable;
	private Hashtable<Integer, String> textTable;
	/**
	 * Holds the keys "vurl", "duration" and "image" when the ad is shown as video; "vurl" is the
	 * cached file path if one exists, else the remote URL.
	 */
	private Hashtable<String, String> videoTable;
	
	/**
	 * Click target data for the current ad, overwritten by each impression and then by its video
	 * element in processAdReceived; adDidClick reads them.
	 */
	private String link;
	private String deepLink;
	private String htmlstring;
	private String adSource;
	private Integer  action;
	
	private boolean isVideo = false;
	/**
	 * Starts false and can only be switched on by setAdspotVideoPreload; when on, an uncached
	 * video is skipped in favour of the image ad while it downloads.
	 */
	private boolean adspotVideoPreload = false;
	
	public void setAdspotVideoPreload(){
		this.adspotVideoPreload = true;
	}
	
	public boolean getAdspotVidePreload(){
		return this.adspotVideoPreload;
	}
	
	/**
	 * Created without a Looper argument, so it runs on the Looper of the thread that constructs
	 * this service; worker threads post here so bayesAdspot callbacks and table rebuilds happen on
	 * that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg){
			switch (msg.what) {
			case PIC_RECEIVED:
				// adReady fires only after the last image lands; with two image types, the first
				// message sees 1 versus 2 and does nothing, the second sees 2 versus 2.
				if (imageTable.size() == imageUrlTable.size()) {
					bayesAdspot.adReady(textTable, imageTable, htmlstring, videoTable, adSource);
				}
				break;
			case PIC_REQUEST_ERROR:
				bayesAdspot.adFailed("pic request error");
				break;
			case AD_RECEIVED:	
				// With no image URLs nothing will post PIC_RECEIVED later, so the ad is ready
				// right after parsing; otherwise the image threads finish the job.
				if(processAdReceived((String)msg.obj) && imageUrlTable.size() == 0){
					bayesAdspot.adReady(textTable, imageTable, htmlstring, videoTable, adSource);
				}
				break;
			case AD_REQUEST_ERROR:
				bayesAdspot.adFailed("ad request error");
				break;
			case SHOW_REPORTED:
				bayesAdspot.adReportOk(1);
				break;
			case CLICK_REPORTED:
				bayesAdspot.adReportOk(2);
				break;
			case SHOW_REPORT_ERROR:
				bayesAdspot.adReportFailed(1);
				break;
			case CLICK_REPORT_ERROR:
				bayesAdspot.adReportFailed(2);
				break;
			case VIDEO_START_REPORTED:
				bayesAdspot.adReportOk(3);
				break;
			case VIDEO_MID_REPORTED:
				bayesAdspot.adReportOk(4);
				break;
			case VIDEO_END_REPORTED:
				bayesAdspot.adReportOk(5);
				// After a video has played to the end, one old cached video may be evicted to keep
				// the cache bounded.
				clearOldestVideoCached(bayesAdspot.getAdspotId());
				break;
			case VIDEO_START_REPORT_ERROR:
				bayesAdspot.adReportFailed(3);
				break;
			case VIDEO_MID_REPORT_ERROR:
				bayesAdspot.adReportFailed(4);
				break;
			case VIDEO_END_REPORT_ERROR:
				bayesAdspot.adReportFailed(5);
				break;
			case VIDEO_CACHED:
				// getVideo packs the original URL and the local file path into this map so the
				// cache entry can be keyed by the URL.
				HashMap<String, String> videoInfoMap = (HashMap)msg.obj;
				cacheVideo(bayesAdspot.getAdspotId(), videoInfoMap.get("vurl"), videoInfoMap.get("path"));
				break;
			case VIDEO_CACHE_ERROR:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public BayesAdService(Context context, BayesAdspot spot){
		this.appContext = context;
		this.bayesAdspot = spot;
		this.userAgent = getUserAgent();
	}
	
	/**
	 * appContext is cast to Activity inside the thread, so this needs an Activity context; the
	 * network work stays off the calling thread.
	 */
	public void loadAd(){
		
		new Thread(){
			
			public void run(){
				
				DeviceInfoUtil di = new DeviceInfoUtil((Activity)appContext);
		    	JSONObject jsonObject  = di.getDeviceInfo(bayesAdspot.getAdspotId(), bayesAdspot.getMediaId(), bayesAdspot.getMediaKey());
			    requestAd(jsonObject); 
		    	
			}
			
		}.start();
	}
	
	/**
	 * Runs on the loadAd worker thread and reports only through the handler, as AD_RECEIVED with
	 * the raw body or AD_REQUEST_ERROR on a non-200 reply or any exception.
	 */
	private void requestAd(JSONObject jsonObject) {

		try {

			URL url = new URL(BayesSdkConfig.postUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// 设置请求方式
			conn.setRequestMethod("POST");
			// 设置字符编码连接参数
			conn.setRequestProperty("Charset", "UTF-8");
			// The length is taken from the same getBytes call shape used for the body below, so
			// the header matches the bytes actually written.
			conn.setRequestProperty("Content-Length", String.valueOf(jsonObject.toString().getBytes().length));
			conn.setRequestProperty("Content-Type", "application/json");
			// 建立连接
			conn.connect();
			// 创建输入输出流,用于往连接里面输出携带的参数
			OutputStream out = conn.getOutputStream();
			out.write(jsonObject.toString().getBytes());// 输出参数
			// 刷新、关闭
			out.flush();
			out.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 用于接收服务器响应信息 并且根据响应码处理
				// 输入流读取响应信息
				String result = "";
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					// Lines are joined without separators, which keeps a JSON body intact because
					// JSON needs no newlines.
					result = result + line;
				}
				in.close();

				// 发送消息，传递字符串数据
				Message msg = new Message();
				msg.what=AD_RECEIVED;
				msg.obj=result;
				handler.sendMessage(msg);	
			} 
			else {
				// 发送消息，传递字符串数据
				Message msg = new Message();
				msg.what=AD_REQUEST_ERROR;
				msg.obj=conn.getResponseMessage();
				handler.sendMessage(msg);
			}

		} catch (Exception e) {
			// 发送消息，传递字符串数据
			Message msg = new Message();
			msg.what=AD_REQUEST_ERROR;
			msg.obj="广告请求发生异常";
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on its own thread per image type: the body is spooled to a randomly named cache file,
	 * decoded, and the file deleted at once.
	 */
	private void getImage(Integer type, String path){

        try{
        	File file = new File(appContext.getCacheDir(), UUID.randomUUID().toString());
        	URL url = new URL(path);
        	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        	if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
        		InputStream is = conn.getInputStream();
        		FileOutputStream fos = new FileOutputStream(file);
        		byte[] buffer = new byte[1024];
        		int len = 0;
        		while((len = is.read(buffer)) != -1){
        			fos.write(buffer, 0, len);
        		}
        		is.close();
        		fos.close();
        		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        		file.delete();
        		// Hashtable methods are synchronized, so concurrent image threads can put here; a
        		// failed decode gives a null bitmap, which Hashtable.put rejects with
        		// NullPointerException, landing in the catch as PIC_REQUEST_ERROR.
        		imageTable.put(type, bitmap);
        		Message msg = new Message();
        		msg.obj=bitmap;
        		msg.what=PIC_RECEIVED;
        		handler.sendMessage(msg);
        	}else{

        		Message msg = new Message();
        		msg.what=PIC_REQUEST_ERROR;
        		handler.sendMessage(msg);
        	}
        } catch (Exception e){
        	e.printStackTrace();
        	Message msg = new Message();
        	msg.what=PIC_REQUEST_ERROR;
        	handler.sendMessage(msg);
        }
	}
	
	/**
	 * Unlike getImage, the downloaded file is kept; its path goes to the handler, which records it
	 * through cacheVideo so later loads can play it locally.
	 */
	private void getVideo(String vurl){
		try{
        	File file = new File(appContext.getCacheDir(), UUID.randomUUID().toString());
        	URL url = new URL(vurl);
        	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        	if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
        		InputStream is = conn.getInputStream();
        		FileOutputStream fos = new FileOutputStream(file);
        		byte[] buffer = new byte[1024];
        		int len = 0;
        		while((len = is.read(buffer)) != -1){
        			fos.write(buffer, 0, len);
        		}
        		is.close();
        		fos.close();
        		
        		Message msg = new Message();
        		HashMap<String, String> videoInfoMap = new HashMap<String, String>();
        		videoInfoMap.put("vurl",vurl);
        		videoInfoMap.put("path",file.getAbsolutePath());
        		msg.obj = videoInfoMap;
        		msg.what=VIDEO_CACHED;
        		handler.sendMessage(msg);
        	}else{
        		Message msg = new Message();
        		msg.what=VIDEO_CACHE_ERROR;
        		handler.sendMessage(msg);
        	}
        } catch (Exception e){
        	e.printStackTrace();
        	Message msg = new Message();
        	msg.what=VIDEO_CACHE_ERROR;
        	handler.sendMessage(msg);
        }
	}
	
	/**
	 * The click is reported and passed to the spot before navigation; a deep link is tried first,
	 * and if starting it throws, action 1 opens the link in a browser while any other value
	 * downloads it.
	 */
	public void adDidClick(View v){
		reportAdClicked();
		bayesAdspot.adClick(link);
		if(deepLink != null){
			try{
				Intent intent = new Intent();        
		        intent.setData(Uri.parse(deepLink));
		        intent.setAction(Intent.ACTION_VIEW);    
		        appContext.startActivity(intent);
			}catch(Exception e){
				if(action == 1){
					openInBrowser(link);
				} else {
					launchDownloadManager(link);
				}
			}
		}else{
			if(action == 1){
				openInBrowser(link);
			} else {
				launchDownloadManager(link);
			}
		}	
	}
	
	/**
	 * Each report method sends every URL in its list on one background thread; the handler gets
	 * one success or error message per URL, so a list of three URLs can yield three callbacks.
	 */
	public void reportAdShow(){
		reportToUrls(showReportArrayList, SHOW_REPORTED, SHOW_REPORT_ERROR);
	}
	
	public void reportAdClicked(){
		reportToUrls(clickReportArrayList, CLICK_REPORTED, CLICK_REPORT_ERROR);
	}
	
	public void reportDownloadComplete(){
		reportToUrls(downloadReportArrayList, DOWNLOAD_REPORTED, DOWNLOAD_REPORT_ERROR);
	}
	
	public void reportInstallComplete(){
		reportToUrls(installReportArrayList, INSTALL_REPORTED, INSTALL_REPORT_ERROR);
	}
	
	public void reportOpen(){
		reportToUrls(openReportArrayList, OPEN_REPORTED, OPEN_REPORT_ERROR);
	}
	
	public void reportVideoStart(){
		reportToUrls(videoStartReportArrayList, VIDEO_START_REPORTED, VIDEO_START_REPORT_ERROR);
	}
	
	public void reportVideoMid(){
		reportToUrls(videoMidReportArrayList, VIDEO_MID_REPORTED, VIDEO_MID_REPORT_ERROR);
	}
	
	public void reportVideoEnd(){
		reportToUrls(videoEndReportArrayList, VIDEO_END_REPORTED, VIDEO_END_REPORT_ERROR);
	}
	
	private static final String GOOGLE_PLAY_SCHEMA = "market";
    private static final String GOOGLE_PLAY_HOST = "play.google.com";
    private static final String ANDROID_MARKET_HOST = "market.android.com";
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    public boolean isGooglePlayLink(String url) {
        boolean isGpLink = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String schema = uri.getScheme();
            String host = uri.getHost();
            if (GOOGLE_PLAY_HOST.equals(host) || ANDROID_MARKET_HOST.equals(host) || GOOGLE_PLAY_SCHEMA.equals(schema)) {
                isGpLink = true;
            }
        }
        return isGpLink;
    }
    /**
     * When the store app is among the matching activities, the intent is pinned to it so no
     * chooser appears; otherwise any handler may open the link.
     */
    public void launchGooglePlay(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // NEW_TASK lets the intent start even when appContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        List<ResolveInfo> resolveInfoList = appContext.getPackageManager().queryIntentActivities(intent,
                0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (GOOGLE_PLAY_PACKAGE_NAME.equals(resolveInfo.activityInfo.packageName)) {
                intent.setClassName(resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                break;
            }
        }
        try {
        	appContext.startActivity(intent);
        } catch (Exception e) {
            System.out.print("launch google play exception");
        }
    }
    
    /**
     * Static, so it spans all service instances; soft references let each click WebView be
     * collected under memory pressure.
     */
    private static Set<SoftReference<WebView>> sWebViewRefSet = new HashSet<SoftReference<WebView>>();

    @SuppressLint("NewApi")
	private void initAdClickWebView() {
    	adClickWebView = new WebView(appContext);
    	sWebViewRefSet.add(new SoftReference<WebView>(adClickWebView));
        WebSettings settings = adClickWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        adClickWebView.setDownloadListener(mAdClickDownloadListener);
        adClickWebView.setWebViewClient(mAdClickWebViewClient);
    }
    
    private DownloadListener mAdClickDownloadListener =  new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
        	launchDownloadManager(url);
        }
    };
    
    /**
     * Store links leave the WebView for the store app, every other URL loads in the same WebView,
     * and returning true marks each URL as handled here.
     */
    private WebViewClient mAdClickWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (isGooglePlayLink(url)) {
                launchGooglePlay(url);
            } else {
                webView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };
	
    /**
     * Empty or null URLs are ignored; otherwise DownloadUtil takes over with a reference back to
     * this service.
     */
    private void launchDownloadManager(String url){
    	if(!TextUtils.isEmpty(url)){
    		DownloadUtil du = new DownloadUtil(url, appContext, this);
    		du.downloadApk();
    	}
    }
    
    @SuppressWarnings("unused")
	private void openInWebView(String link){

        initAdClickWebView();
        adClickWebView.loadUrl(link);
        RelativeLayout.LayoutParams rbl = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rbl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ((Activity) appContext).addContentView(adClickWebView, rbl);
    }
        
    private void openInBrowser(String link){
    	Intent intent = new Intent();        
        intent.setData(Uri.parse(link));
        intent.setAction(Intent.ACTION_VIEW);    
        appContext.startActivity(intent); 
    }
    
	@SuppressWarnings("unchecked")
	private boolean processAdReceived(String adInfo){
		showReportArrayList = new ArrayList();
		clickReportArrayList = new ArrayList();
		downloadReportArrayList = new ArrayList();
		installReportArrayList = new ArrayList();
		openReportArrayList = new ArrayList();
		videoStartReportArrayList = new ArrayList();
		videoMidReportArrayList = new ArrayList();
		videoEndReportArrayList = new ArrayList();
		imageUrlTable = new Hashtable<Integer, String>();
		imageTable = new Hashtable<Integer, Bitmap>();
		textTable = new Hashtable<Integer,String>();
		videoTable = new Hashtable<String, String>();
		try {	
			Log.d("Ad Response", adInfo);
			JSONObject jsonObject = new JSONObject(adInfo);
			Integer code = jsonObject.getInt("code");
			// A non-200 code in the body is reported through adFailed here and false returned, so
			// the handler does not call adReady.
			if(code!=200){
				bayesAdspot.adFailed("ad request failed response code is"+code);
				return false;
			}else{
				JSONArray impArray = jsonObject.getJSONArray("imp");	
				for (int i=0; i < impArray.length(); i++) {
					JSONObject impObj = impArray.getJSONObject(i);
					JSONArray image = impObj.optJSONArray("image");
					JSONArray word = impObj.optJSONArray("word");
					JSONArray imptk = impObj.optJSONArray("imptk");
					JSONArray clicktk = impObj.optJSONArray("clicktk");	
					JSONArray dftk = impObj.optJSONArray("dftk");		
					JSONArray insttk = impObj.optJSONArray("insttk");		
					JSONArray opentk = impObj.optJSONArray("opentk");	
					JSONArray video = impObj.optJSONArray("video");
					// These scalars are overwritten per impression, so with several impressions
					// the last one's link and action win; text and image tables are keyed by type,
					// so a later impression's entry of the same type replaces an earlier one,
					// while tracking lists accumulate.
					link = impObj.optString("link");
					deepLink = impObj.optString("deeplink");
					htmlstring = impObj.optString("htmlstring");
					action = impObj.optInt("action");
					adSource = impObj.optString("adsource");
					if(word!=null){
						for (int a=0; a< word.length(); a++) {
							JSONObject wordObj = word.getJSONObject(a);
							Integer type = wordObj.getInt("type");
							String text = wordObj.getString("text");
							textTable.put(type, text);
						}
					}
					
					if(image!=null){
						for (int b=0; b< image.length(); b++) {
							JSONObject imageObj = image.getJSONObject(b);
							Integer type = imageObj.getInt("type");
							String iurl = imageObj.getString("iurl");
							imageUrlTable.put(type, iurl);
						}
					}
					
					if(imptk!=null){
						for (int c=0; c< imptk.length(); c++) {
							showReportArrayList.add(imptk.getString(c));
						}
					}
					
					if(clicktk!=null){
						for (int d=0; d< clicktk.length(); d++) {
							clickReportArrayList.add(clicktk.getString(d));
						}
					}
					
					if(dftk!=null){
						for (int e=0; e< dftk.length(); e++) {
							downloadReportArrayList.add(dftk.getString(e));
						}
					}
					
					if(insttk!=null){
						for (int f=0; f< insttk.length(); f++) {
							installReportArrayList.add(insttk.getString(f));
						}
					}
					
					if(opentk!=null){
						for (int g=0; g< opentk.length(); g++) {
							openReportArrayList.add(opentk.getString(g));
						}
					}
					
					if(video!=null){

						// Only the first video element is read.
						JSONObject videoElement = video.getJSONObject(0);
						String vurl = videoElement.getString("vurl");
						String duration = String.valueOf(videoElement.getInt("duration"));
						String videoImage = videoElement.optString("image");
						
						String cachedVurl = getVideoCachedPath(bayesAdspot.getAdspotId(), vurl);
						
						//如果缓存不存在，图文有图，且广告位允许预加载素材，则不渲染视频
						if (cachedVurl != null || image == null || !adspotVideoPreload) {
							isVideo = true;
							bayesAdspot.setIsVideo();

							if(cachedVurl!=null){
								videoTable.put("vurl", cachedVurl);
							}else{
								videoTable.put("vurl", vurl);
							}
							
							videoTable.put("duration", duration);
							
							if(videoImage != null){
								videoTable.put("image", videoImage);
							}

							JSONArray starttk = videoElement.optJSONArray("starttk");
							JSONArray midtk = videoElement.optJSONArray("midtk");
							JSONArray endtk = videoElement.optJSONArray("endtk");

							if(starttk!=null){
								for (int h=0; h< starttk.length(); h++) {
									videoStartReportArrayList.add(starttk.getString(h));
								}
							}
							
							if(midtk!=null){
								for (int k=0; k< midtk.length(); k++) {
									videoMidReportArrayList.add(midtk.getString(k));
								}
							}
							
							if(endtk!=null){
								for (int j=0; j< endtk.length(); j++) {
									videoEndReportArrayList.add(endtk.getString(j));
								}
							}
							
							link = videoElement.optString("link");
							deepLink = videoElement.optString("deeplink");
							htmlstring = videoElement.optString("htmlstring");
							action = videoElement.optInt("action");
							adSource = videoElement.optString("adsource");
							JSONArray videoImptk = videoElement.optJSONArray("imptk");
							JSONArray videoClicktk = videoElement.optJSONArray("clicktk");
							
							// A shown video replaces the impression tracking lists entirely,
							// including URLs gathered from earlier impressions, with the video's
							// own show and click URLs.
							showReportArrayList.clear();
							clickReportArrayList.clear();
							
							if(videoImptk!=null){
								for (int c=0; c< videoImptk.length(); c++) {
									showReportArrayList.add(videoImptk.getString(c));
								}
							}
							
							if(videoClicktk!=null){
								for (int d=0; d< videoClicktk.length(); d++) {
									clickReportArrayList.add(videoClicktk.getString(d));
								}
							}
						}
						
						//如果缓存不存在则进行缓存
						if (cachedVurl == null) {
							new Thread() {
								public void run() {
									getVideo(vurl);
								}
							}.start();
						}
					}
				}
				
				// Image downloads start only after all impressions are parsed, one thread per
				// image type, and true is returned before they finish.
				for(Enumeration<Integer> e = imageUrlTable.keys(); e.hasMoreElements();){
					Integer type  = e.nextElement();
					final String iurl = imageUrlTable.get(type);
					new Thread() {
						public void run() {
							getImage(type, iurl);
						}
					}.start();
				}	
			}
			
		} catch (JSONException e) {
			bayesAdspot.adFailed(e.toString());
			return false;
		}	
		return true;
	}
	
	/**
	 * All URLs are hit in order on a single thread; an exception on one URL sends the error code
	 * and moves on to the next.
	 */
	private void reportToUrls(final ArrayList reportList, final int successCode, final int errorCode){
		new Thread(){
	    	public void run(){
	    		for (int i=0; i<reportList.size(); i++){
	    			try {
						URL url = new URL((String)reportList.get(i));
						HttpURLConnection urlConnection = (HttpURLConnection) url
				                 .openConnection();
						urlConnection.setRequestProperty("User-Agent", userAgent); 
						urlConnection.connect();   
				        if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
				        	Message msg = new Message();
							msg.what=successCode;
							handler.sendMessage(msg);
				        }else{
				        	Message msg = new Message();
							msg.what=errorCode;
							handler.sendMessage(msg);
				        } 
				        urlConnection.disconnect();
					} catch (Exception e) {
						Message msg = new Message();
						msg.what=errorCode;
						handler.sendMessage(msg);
					}
	    		}
	    	}
	    }.start(); 
	}
	
	/**
	 * On API 17 and above the WebView default agent is used, falling back to the http.agent system
	 * property if that call throws.
	 */
	private String getUserAgent(){
		String userAgent = "";
		 
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				userAgent = WebSettings.getDefaultUserAgent(appContext);
			} catch (Exception e) {
				userAgent = System.getProperty("http.agent");
			}
		} else {
			userAgent = System.getProperty("http.agent");
		}
		 
		StringBuffer sb = new StringBuffer();
		for (int i = 0, length = userAgent.length(); i < length; i++) {
			char c = userAgent.charAt(i);
			if (c <= '\u001f' || c >= '\u007f') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Looks up the path stored for this URL's hash and returns it only if the file still exists,
	 * so a file removed from the cache dir makes the video download again.
	 */
	private String getVideoCachedPath(String adspotId, String vurl){
		SharedPreferences sp  =appContext.getSharedPreferences(adspotId+"_adinfo", Context.MODE_PRIVATE); 
		String vurlMD5 = getMD5(vurl);
		String cachedPath = sp.getString("vurl_"+vurlMD5, null);
		return cachedPath != null && new File(cachedPath).isFile() ? cachedPath : null;
	}
	
	@SuppressWarnings("unchecked")
	private void clearOldestVideoCached(String adspotId){
		SharedPreferences sp  =appContext.getSharedPreferences(adspotId+"_adinfo", Context.MODE_PRIVATE); 
		Map<String,String> map = (Map<String, String>) sp.getAll();
		@SuppressWarnings("rawtypes")
		Iterator iterator = map.keySet().iterator();
		long minTimestamp = Long.MAX_VALUE;
		// With 10 as the cap, 22 entries means 11 videos, so the oldest one is removed leaving 20;
		// one call evicts at most one video.
		if(map.size()>MAX_VIDEO_CACHED*2){
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if(!key.startsWith("vurl_")){
					long timestamp = Long.parseLong(key);
					if(timestamp<minTimestamp){
						minTimestamp = timestamp;
					}
				}	
			}
			
			if(minTimestamp!=Long.MAX_VALUE){
				String vurlMD5 = sp.getString(""+minTimestamp, null);

				String cachedPath = sp.getString("vurl_"+vurlMD5, null);
				if(cachedPath!=null){
					File file = new File(cachedPath);
					if(file.isFile()&&file.exists()){
						file.delete();
					}
				}	
				// Both entries of the pair are removed together so neither the timestamp nor the
				// path entry is left orphaned.
				sp.edit().remove(""+minTimestamp).remove("vurl_"+vurlMD5).apply();
			}
		}
	}

	/**
	 * Keyed by the URL hash, so caching the same URL again overwrites its path while adding a new
	 * timestamp entry.
	 */
	private void cacheVideo(String adspotId,String vurl, String cachedPath){
		SharedPreferences sp  =appContext.getSharedPreferences(adspotId+"_adinfo", Context.MODE_PRIVATE); 
		String vurlMD5 = getMD5(vurl);
		String timestamp = ""+System.currentTimeMillis();
		sp.edit().putString("vurl_"+vurlMD5, cachedPath).putString(timestamp, vurlMD5).apply();
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes, giving a fixed-length
	 * preference key however long the URL is; on failure it returns null.
	 */
	private String getMD5(String s){

		char md5String[] = null;
    
	    char hexDigits[] = { 
	    	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	    try{
	    	byte[] btInput = s.getBytes();
	    	MessageDigest mdInst = MessageDigest.getInstance("MD5");
	    	mdInst.update(btInput);
	    	byte[] md = mdInst.digest();
	      
	    	int j = md.length;
	    	char[] str = new char[j*2];
	    	int k = 0;
	    	for (int i=0; i < j; i++) {
	    		byte byte0=md[i];
	    		// The byte is promoted to int with sign extension, but shifting and masking with
	    		// 0xF still leaves the high nibble; for byte -1 (0xFF) both nibbles map to 'f'.
	    		str[(k++)] = hexDigits[(byte0>>>4 & 0xF)];
	    		str[(k++)] = hexDigits[(byte0 & 0xF)];
	    	}
	    	md5String = str;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }	
	    return md5String == null ? null : new String(md5String);
	}

}
