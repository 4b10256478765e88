/*
 * Stores downloaded resources on internal storage and serves them back to a WebView. The full URL
 * text is MD5-hashed into a file name. The file goes in a subdirectory named after the hash's
 * first two characters, under an "Images" folder of the app's files directory, so saving and
 * lookup of the same URL resolve to the same path. getInstance must be called with a Context
 * first, because every path is derived from the shared static context.
 */
package jp.cyriria.unity.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class FileCacheManager {

	private static FileCacheManager _instance = new FileCacheManager();
	protected final String CACHE_ROOT_DIR = "Images";
    protected static Context context = null;	
	
	private FileCacheManager() {}
	
	/**
	 * contextを保持してインスタンスを返す。
	 * 以降の操作にはcontextが必要です。
	 * @param inContext 使用するContext
	 * @return シングルトンのインスタンス
	 */
	public static FileCacheManager getInstance(Context inContext){
		// Replaced on every call, so later operations use the most recent caller's context.
		context = inContext;
		return _instance;
	}

	public File getSubDirectory(File dir, String directory) {
		File subDir = new File(dir, directory);
		if (subDir.exists() == false) {
			subDir.mkdir();
		}
		return subDir;
	}
	
	public File getCacheRootDir() {
		return getSubDirectory(context.getFilesDir(), CACHE_ROOT_DIR);
	}

	public File getCacheFileDir(String filename) {
		// Buckets files by the first two hash characters; e.g. a hash beginning "3f" goes to
		// Images/3f/.
		String dirName = filename.substring(0, 2);
    	File cacheDir = getSubDirectory(getCacheRootDir(), dirName);
        Log.d("Unity", "cacheDir: " + cacheDir.getAbsolutePath());
        return cacheDir;
	}

	public void saveFileFromInputStream(InputStream inputStream, URL urlPath) throws IOException {
        String filename = getFileHashFromURL(urlPath);
    	File cacheDir = getCacheFileDir(filename);

        File file = new File(cacheDir.getAbsolutePath(), filename);
        FileOutputStream outputStream = new FileOutputStream(file);
        
        int nextByte;
        try {
            // Copies byte by byte until end of stream. On a failure the partial file is closed and
            // deleted before rethrowing, so a truncated file is not served later.
            while ((nextByte = inputStream.read()) != -1) {
                outputStream.write(nextByte);
            }
        } catch (IOException e) {
            outputStream.close();
            file.delete();
            throw e;
        }
        outputStream.close();
	}
	
	@SuppressLint("NewApi")
	public WebResourceResponse getWebResourceResponseFromURL(URL urlPath) throws FileNotFoundException {
        String filename = getFileHashFromURL(urlPath);
    	File cacheDir = getCacheFileDir(filename);
        // Throws FileNotFoundException when the URL was never cached, which the WebView client
        // treats as a miss.
        FileInputStream inputStream = new FileInputStream(new File(cacheDir.getAbsolutePath(), filename));
		
		// The MIME type is taken from the URL's last path segment, since the hashed file name has
		// no extension.
		String contentType = getMimeTypeFromFilePath(getFileNameFromURL(urlPath));
		return new WebResourceResponse(contentType, null, inputStream);
		
	}
	
    protected String getMimeTypeFromFilePath(String urlPath){
    	String extension = MimeTypeMap.getFileExtensionFromUrl(urlPath);
    	extension = extension.toLowerCase(Locale.US);
    	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    	if (mimeType == null) {
    		// Unknown or missing extensions are served as PNG.
    		mimeType = "image/png";
    	}
        Log.d("Unity", "mimeType :" + mimeType);
        return mimeType;
    }
    
    protected String getFileHashFromURL(URL urlPath){
        String urlFullPath = urlPath.toString();
        Log.d("Unity", "urlPath: " + urlFullPath);
        String filename = MD5Hash.md5Java(urlFullPath);
        Log.d("Unity", "fileHash: " + filename);
        return filename;
    }
    
    protected String getFileNameFromURL(URL urlPath){
    	String[] arrayForFileName = urlPath.getFile().split("/");
        // Returns the text after the last slash of the path and query; e.g. "/img/a.png" gives
        // "a.png".
        return	arrayForFileName[arrayForFileName.length-1];
	}

    /**
     * 指定したディレクトリ一覧を削除
     * @param f 消したいフォルダへのFile。nullでキャッシュ全削除
     */
	public void deleteCacheAll(File f){
		// Null means the whole cache root, which is itself removed after its contents.
		if(f==null){
			f = getCacheRootDir();
		}
		Log.d("Unity", "deleteCacheAll File:" + f);
		if(f.exists()){
			if(f.isFile()){
				f.delete();
			}
			if(f.isDirectory()){
				File[] files = f.listFiles();
				// Children are deleted first because File.delete cannot remove a non-empty
				// directory.
				for(int i = 0; i < files.length; i++){
					deleteCacheAll(files[i]);
				}
				f.delete();
			}
		}
	}
    
    /**
     * キャッシュルート直下の一覧をログに出力する
     */
    public void fileList(){

		File f = getCacheRootDir();

        // Lists only direct children, i.e. the two-character bucket directories.
        File[] files = f.listFiles();
        for (int i=0; i<files.length; i++) {
            Log.d("Unity", "CacheDirList: " + files[i]);
        }
    }
}
