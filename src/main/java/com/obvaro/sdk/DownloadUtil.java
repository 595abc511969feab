/*
 * Downloads a file from a link through the system DownloadManager. When that download finishes
 * successfully, it reports completion to the ad service and opens the package installer on the
 * file. downloadApk enqueues the request and then registers a receiver for download-complete
 * broadcasts, which matches each broadcast against the stored enqueue id.
 */
package com.obvaro.sdk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

public class DownloadUtil {

	private Context mContext = null;
	private DownloadManager mDownloadManager;
	/**
	 * Id returned by enqueue; the receiver uses it to ignore completions of other downloads.
	 */
	private long enqueueId;
	private String link;
	private BayesAdService adService;

	public DownloadUtil(String link, Context context, BayesAdService adService) {
		this.mContext = context;
		this.link = link;
		this.adService = adService;
	}

	public void downloadApk() {
		mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(this.link);
		DownloadManager.Request request = new DownloadManager.Request(uri);

		enqueueId = mDownloadManager.enqueue(request);

		// prompt installation once the download has finished
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                long downloadCompletedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Download-complete broadcasts for any download reach this receiver, so only the
                // one carrying this enqueue id is handled.
                if (enqueueId == downloadCompletedId) {
                    // Unregistering comes before the status check, so a failed download also ends
                    // listening, and in that case no install is prompted.
                    mContext.unregisterReceiver(this);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueueId);
                    Cursor c = mDownloadManager.query(query);
                    // The status row separates success from failure, since a completion broadcast
                    // is sent for both.
                    if (c.moveToFirst()) {    
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            adService.reportDownloadComplete();
							promptInstall(mDownloadManager.getUriForDownloadedFile(enqueueId));
                        }
                    }
                    c.close();
                }
			}
		};
		mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

    private void promptInstall(Uri data) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(data, "application/vnd.android.package-archive");
        // NEW_TASK allows starting an activity from a non-Activity context, and the read grant
        // lets the installer open the downloaded content URI.
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(promptInstall);
    }

}
