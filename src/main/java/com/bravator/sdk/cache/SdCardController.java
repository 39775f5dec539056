/*
 * Exposes external-storage cache operations to page script through JavaScript-interface methods.
 * Each resource is stored under cachePath, named by the upper-case MD5 hex of its URL, so
 * getCacheFile is the one mapping shared by write, check, read and remove. writeCache downloads on
 * a background thread into tempPath and then renames the file into place. Before each download it
 * prunes half of the files once there are more than maxCacheFiles. The fileLister used for pruning
 * is set only by the two-argument constructor.
 */
package com.bravator.sdk.cache;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.bravator.common.storage.FileLister;
import com.bravator.sdk.AdWebView;
import com.bravator.sdk.cache.view.Utils;

public final class SdCardController extends BaseBridge {
	/**
	 * Pruning threshold: with 41 files present, 41 / 2 = 20 files are deleted, the first 20 in the
	 * list from getAllFilesSortedByDate. With 40 or fewer, nothing is deleted.
	 */
	static int			maxCacheFiles	= 40;
	FileLister			fileLister		= null;
	String				cachePath		= "";
	private String		tempPath		= "";
	private Context		context			= null;

	public SdCardController(Context context) {
		// tempPath is derived once, here; setCachePath later changes cachePath but never tempPath.
		this.cachePath = Utils.cacheRoot;
		this.tempPath = cachePath + "temp/";
		this.context = context;
	}

	public SdCardController(AdWebView adWebView, Context context) {
		this.cachePath = Utils.cacheRoot;
		this.tempPath = cachePath + "temp/";
		this.context = context;
		fileLister = new FileLister(adWebView, context);
	}

	// =======================
	// write,read,remove data

	@JavascriptInterface
	public final boolean isSDCardEnable() {
		// The media must be mounted and the write permission granted. When this is false,
		// writeCache, isFileCache and removeCache return false and readCache returns an empty
		// string.
		boolean sdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		boolean permission = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		return sdCardMounted && permission;
	}

	@JavascriptInterface
	public final void download(String url, String contentName) {
		if (URLUtil.isValidUrl(url)) {
			try {
				// The SDK string is parsed as an integer. On API 9 or later the URL is queued with
				// the system DownloadManager and a toast naming contentName is shown; on older
				// releases it is handed to an activity that views the URI.
				if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= android.os.Build.VERSION_CODES.GINGERBREAD) {
					DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					Uri downloadUri = Uri.parse(url);
					DownloadManager.Request request = new DownloadManager.Request(downloadUri);
					manager.enqueue(request);
					Toast.makeText(context, "\u5f00\u59cb\u4e0b\u8f7d: " + contentName, Toast.LENGTH_LONG).show();
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// NEW_TASK is set because context need not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} catch (Exception e) {
				// Any exception above, including a non-numeric SDK string, falls back to a plain
				// view intent.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		} else {
			// URLs that URLUtil rejects only produce a toast naming contentName.
			Toast.makeText(context, "\u65e0\u6cd5\u4e0b\u8f7d: " + contentName, Toast.LENGTH_LONG).show();
		}
	}

	@JavascriptInterface
	public final boolean writeCache(final String url) {
		boolean result = false;
		// True is returned both when the file already exists and when a download has merely
		// started, so true does not mean the file is readable yet.
		if (!isSDCardEnable()) {
			// sd卡不可用
		} else if (new File(getCacheFile(url)).exists()) {
			result = true;
		} else {
			Thread downloadThread = new Thread() {

				@Override
				public void run() {
					// Equal strings intern to one object, so this lock serialises work for the
					// same URL across threads while different URLs run in parallel.
					synchronized (url.intern()) {
						try {
							File fileCachePath = new File(cachePath);
							List<File> fileList = fileLister.getAllFilesSortedByDate(fileCachePath);
							// Exceptions while pruning are swallowed so the download still runs.
							// This includes a null fileLister from the one-argument constructor.
							if ((fileList != null) && (fileList.size() > maxCacheFiles)) {
								int deleteCount = fileList.size() / 2;
								for (int i = 0; i < deleteCount; i++) {
									fileList.get(i).delete();
								}
							}
						} catch (Exception e) {

						}
						downloadToCache(url);
					}
				}
			};
			downloadThread.start();
			result = true;
		}
		return result;
	}

	@JavascriptInterface
	public final boolean isFileCache(String url) {
		boolean result;
		if (!isSDCardEnable()) {
			// sd卡不可用
			result = false;
		} else {
			File targetFile = new File(getCacheFile(url));
			result = targetFile.exists();
		}
		return result;
	}

	@JavascriptInterface
	public final String readCache(String url) {
		String result = "";
		if (!isSDCardEnable()) {
		} else {
			// Only builds a file URL; it does not check that the file exists, which isFileCache
			// does.
			result = "file://" + getCacheFile(url);
		}
		return result;
	}

	@JavascriptInterface
	public final boolean removeCache(String url) {
		boolean result;
		if (!isSDCardEnable()) {
			// sd卡不可用
			result = false;
		} else {
			String path = getCacheFile(url);
			File targetFile = new File(path);
			// A file that is already missing counts as removed, so true is returned.
			if (targetFile.exists()) {
				result = targetFile.delete();
			} else {
				result = true;
			}
		}
		return result;
	}

	@JavascriptInterface
	public final boolean removeAllCache() {
		// No storage check is made here, and deleteRecursive removes the cache directory itself as
		// well as its contents.
		File targetFile = new File(cachePath);
		return deleteRecursive(targetFile);
	}

	@JavascriptInterface
	public final String getCachePath() {
		return cachePath;
	}

	@JavascriptInterface
	public final String setCachePath(String path) {
		File base = Environment.getExternalStorageDirectory();
		// path is resolved against the external storage root, and the change is kept only if the
		// result lies strictly inside that root. For example, "ads/" is accepted, while "../x" is
		// rejected and the current cachePath is returned.
		String candidate = base + "/" + path;
		if (isInsideDirectory(base, new File(candidate))) {
			cachePath = candidate;
		}
		return cachePath;
	}

	private static boolean isInsideDirectory(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links first. Appending the separator makes
			// the root itself, and siblings such as root2, fail the prefix test.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@JavascriptInterface
	public final void runningLog(String node, String message) {
	}

	/**
	 * 如果是文件夹，则递归删除其中的文件
	 * 
	 * @param file
	 * @return 返回true如果所有文件被删除
	 */
	private boolean deleteRecursive(File file) {
		boolean result = false;
		try {
			// Children are deleted depth first. The first child that cannot be deleted stops the
			// walk with false, leaving this directory and its remaining entries in place.
			if (file.isDirectory())
				for (String fileName : file.list()) {
					File targetFile = new File(file, fileName);
					boolean deleted = deleteRecursive(targetFile);
					if (!deleted) {
						return result;
					}
				}
			result = file.delete();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 生成本地缓存文件地址，url地址转化为md5值为文件名，类型为文件夹地址+md5
	 * 
	 * @param url
	 * @return
	 */
	private String getCacheFile(String url) {
		// cachePath is concatenated without a separator, so it must end with one for the hash to
		// name a file inside it. Every lookup creates the parent directory, even read-only ones.
		String path = cachePath + Utils.md5(url);
		File file = new File(path);
		File parent = file.getParentFile();
		parent.mkdirs();
		return path;
	}

	/**
	 * 获取url对应http消息实体
	 * 
	 * @param url
	 * @return
	 */
	private static HttpEntity fetchEntity(String url) {
		HttpEntity entity = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			// Integer division keeps any 2xx status: 200 or 206 gives 2 and returns the entity.
			// Other statuses and any exception return null.
			if (response.getStatusLine().getStatusCode() / 100 == 2) {
				entity = response.getEntity();
			}
		} catch (Exception e) {
		}
		return entity;
	}

	/**
	 * 下载目标url资源保存到本地
	 * 
	 * @param url
	 * @return
	 */
	private boolean downloadToCache(String url) {
		boolean result = false;
		InputStream is = null;
		FileOutputStream os = null;
		try {
			File file = new File(getCacheFile(url));
			// The body is written to a temp file and moved in by rename only after it is fully
			// written and closed, so a partial download never sits at the cache path.
			String tempDownloadFile = tempPath + Utils.md5(url);
			// 如果没有这个文件夹，就创建一个新文件夹
			File fileParent = new File(tempDownloadFile).getParentFile();
			fileParent.mkdirs();
			File targetFile = new File(tempDownloadFile);
			HttpEntity entity = fetchEntity(url);
			is = entity.getContent();
			byte[] buffer = new byte[1024];
			int ch = 0;
			os = new FileOutputStream(targetFile);
			// Copies in 1024-byte chunks until read reports no more bytes.
			while ((ch = is.read(buffer)) > 0) {
				os.write(buffer, 0, ch);
			}
			os.flush();
			os.close();
			// The result is true only if the rename succeeds; any exception earlier leaves it
			// false.
			result = targetFile.renameTo(file);
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}
}
