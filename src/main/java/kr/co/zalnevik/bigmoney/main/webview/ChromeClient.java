/*
 * WebChromeClient that confirms every JS alert, hosts popup windows through a CallBack, shows
 * fullscreen video over the activity's decor view and runs file uploads. An upload starts in an
 * openFileChooser overload or in onShowFileChooser. Either one stores the page's callback and
 * launches a chooser of gallery and camera apps, with the camera told to write to mTempFile. The
 * activity must then pass its result to workOnActivityResult, which answers that callback with the
 * photo or the picked file. destroy drops the activity, callbacks and temp file reference.
 */
package kr.co.zalnevik.bigmoney.main.webview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public final class ChromeClient extends WebChromeClient {

    public final String TAG = "ChromeClient";

    /**
     * Black frame that holds the fullscreen view; it is non-null only while mCustomView is shown.
     */
    private FullscreenHolder mFullscreenContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Non-null while a fullscreen view is shown; a second request is declined while it is set.
     */
    private View mCustomView;

    private Activity mActivity;
    /**
     * The orientation read when fullscreen starts, which onHideCustomView requests again.
     */
    private int mOriginalOrientation;

    /**
     * Request codes for startActivityForResult; workOnActivityResult picks its branch by them, so
     * they must stay distinct.
     */
    public static final int FILECHOOSER_DEFAULT_REQ_CODE = 1;
    public static final int FILECHOOSER_LOLLIPOP_REQ_CODE = 2;
    public static final int FILECHOOSER_KITKAT_REQ_CODE = 3;
    /**
     * Callback for the openFileChooser path, answered under code 1 or 3.
     */
    ValueCallback<Uri> filePathCallbackNormal;
    /**
     * Callback for onShowFileChooser, answered under code 2; at most one is pending.
     */
    ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * File the camera apps are told to write to; it is recreated for each chooser, and whether it
     * exists decides if a photo is returned.
     */
    public File mTempFile;

    CallBack callBack = null;
    String tempFolderName;

    /**
     * Lets the host create and remove popup WebViews; without it, popup windows are refused.
     */
    public interface CallBack {
        WebView createPopupWebView(Context context);
        void removePopupWebView(WebView webView, Runnable onRemoved);
    }

    public ChromeClient(Activity activity, String tempFolderName, CallBack callBack) {
        mActivity = activity;
        this.tempFolderName = tempFolderName;

        this.callBack = callBack;
    }

    public void destroy() {
        mTempFile = null;
        mCustomView = null;
        mActivity = null;
        filePathCallbackNormal = null;
        filePathCallbackLollipop = null;
        callBack = null;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Confirms the alert at once so the page's script continues; the super implementation's
        // result is returned.
        result.confirm();
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if(callBack != null) {
            // The host builds the popup WebView, and handing it back through the transport message
            // makes WebView open the new window in it.
            WebView webView  = callBack.createPopupWebView(view.getContext());

            // pass the web view as a transport object to the message
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webView);
            resultMsg.sendToTarget();

            return true;
        }

        SB_DLog.e(TAG, "callBack variable is null! onCreateWindow() not completed");
        // Returning false tells WebView that no window was created.
        return false;
    }

    @Override
    public void onCloseWindow(final WebView window) {
        if(callBack != null) {
            // The super close runs only after the host reports the popup removed.
            callBack.removePopupWebView(window, new Runnable() {
                @Override
                public void run() {
                    ChromeClient.super.onCloseWindow(window);
                }
            });
        } else {
            SB_DLog.e(TAG, "callBack variable is null! onCloseWindow() not completed");
            super.onCloseWindow(window);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second fullscreen request while one is showing is declined at once.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mOriginalOrientation = mActivity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(mActivity);
        mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added to the decor view, the holder covers the whole window above the WebView.
        decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
        mCustomView = view;
        mCustomViewCallback = callback;
        // Requests the orientation just read, so orientation stays as it was while fullscreen.
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }
    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // The WebView is told the view is hidden only after it has been detached.
        mCustomViewCallback.onCustomViewHidden();
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }

    // For Android 4.1+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.d("MainActivity", "4.1+");

        openFileChooser(uploadMsg);
    }

    // For Android  3.0+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        Log.d("MainActivity", "3.0+");

        openFileChooser(uploadMsg);
    }

    // Opens the chooser; KitKat gets its own request code
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        filePathCallbackNormal = uploadMsg;

        // Only API level 19 exactly uses the KitKat code, whose result path turns document URIs
        // into file paths.
        boolean bFilePathForKitKat = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;

        Intent i = createChooserIntent(tempFolderName);

        int requestCode = bFilePathForKitKat ? ChromeClient.FILECHOOSER_KITKAT_REQ_CODE :
                ChromeClient.FILECHOOSER_DEFAULT_REQ_CODE;

        mActivity.startActivityForResult(i, requestCode);
    }

    // For Android 5.0+
    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {

        Log.d("MainActivity", "5.0+");
        // A chooser that is still pending is answered with null before the new callback is stored.
        if (filePathCallbackLollipop != null) {
            filePathCallbackLollipop.onReceiveValue(null);
            filePathCallbackLollipop = null;
        }
        filePathCallbackLollipop = uploadMsg;

        Intent intent = createChooserIntent(tempFolderName);
        mActivity.startActivityForResult(Intent.createChooser(intent, "파일 선택"),
                FILECHOOSER_LOLLIPOP_REQ_CODE);
        // Returning true means this client keeps the callback and must answer it later.
        return true;
    }

    /** 카메라 촬영 및 갤러리 선택 설정
     * @return 카메라 캡쳐 및 갤러리 선택창 Intent */
    Intent createChooserIntent(String tempFolderName) {
        // 임시 촬영 파일 지정
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + tempFolderName);
        // The folder under the external storage root is created if absent.
        if(!dir.exists()) {
            dir.mkdir();
        }

        // The name uses the current time in milliseconds, such as photo_<millis>.jpg, so each
        // chooser gets a new file; a camera app creates it only when it writes a photo.
        mTempFile = new File(dir, "photo_" + new Date().getTime() + ".jpg");

        // 카메라 인텐트 생성
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = mActivity.getPackageManager();
        // One explicit intent is made per installed camera app, each told to write to mTempFile
        // through EXTRA_OUTPUT.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (final ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
            cameraIntents.add(intent);
        }

        // Gallery 인텐트 생성
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        // 갤러리 선택창을 만들고 카메라 인텐트를 추가함.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "파일 선택");
        // The camera intents appear as extra choices beside the gallery pick of images.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        return chooserIntent;
    }

    /**
     * Must be called with the activity's result; the request code picks which callback to answer.
     * An existing mTempFile is taken as a photo and wins over the returned data.
     */
    public void workOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode  == FILECHOOSER_DEFAULT_REQ_CODE) {
            // A result with no pending callback, such as a repeated one, is ignored.
            if (filePathCallbackNormal == null) return;

            Uri result = null;
            if (mTempFile.exists()) {
                result = Uri.fromFile(mTempFile);
            } else {
                // A cancel or missing data gives null, which tells WebView no file was chosen.
                result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            }
            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;
        } else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {
            // A result with no pending callback is ignored.
            if (filePathCallbackLollipop == null) return;

            if (!mTempFile.exists()) {
                // parseResult turns the activity result into the URI array, or null on cancel.
                filePathCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                        resultCode, data));
            } else {
                Uri result = Uri.fromFile(mTempFile);
                filePathCallbackLollipop.onReceiveValue(new Uri[]{result});
            }
            filePathCallbackLollipop = null;
        } else if(requestCode == FILECHOOSER_KITKAT_REQ_CODE) {
            if (filePathCallbackNormal == null) return;

            if (mTempFile.exists()) {
                Uri result = Uri.fromFile(mTempFile);
                filePathCallbackNormal.onReceiveValue(result);
            } else {
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();

                // cancelled or unresolvable selections have no path and answer null
                String path = result == null ? null : getKitKatPath(result);
                result = null;
                // Only a path to an existing file is returned, as a file URI, and mTempFile then
                // points at that file.
                if (path != null) {
                    mTempFile = new File(path);
                    if (mTempFile.exists()) {
                        result = Uri.fromFile(mTempFile);
                    }
                }
                filePathCallbackNormal.onReceiveValue(result);
            }
            // The callback is answered and cleared on every path, so a later chooser starts fresh.
            filePathCallbackNormal = null;
        }
    }

    /**
     * Maps a picked URI to a file path. Media documents are split into type and id and looked up
     * in MediaStore images. URIs whose first segment is external use their last segment as the id.
     * File URIs give their own path, and anything else gives null.
     */
    final public String getKitKatPath(Uri result) {
        if (isMediaDocument(result) && DocumentsContract.isDocumentUri(mActivity, result)) {
            final String docId = DocumentsContract.getDocumentId(result);
            final String[] split = docId.split(":");
            final String type = split[0];

            Uri contentUri = null;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                return null;
            } else if ("audio".equals(type)) {
                return null;
            }
            final String selection = "_id=?";
            // For a document id of image:42, split[1] is 42, which is queried as _id=42.
            final String[] selectionArgs = new String[]{split[1]};
            return getDataColumn(mActivity.getApplicationContext(), contentUri,
                    selection, selectionArgs);
        } else if (isPathSDCardType(result)) {
            final String selection = "_id=?";
            final String[] selectionArgs = new String[]{result.getLastPathSegment()};
            return getDataColumn(mActivity.getApplicationContext(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);

        } else if ("file".equalsIgnoreCase(result.getScheme())) {
            return result.getPath();
        }
        return null;
    }

    /**
     * Returns the _data column of the first matching row, or null when nothing matches or no
     * cursor comes back; the cursor is closed in every case.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isPathSDCardType(Uri uri) {
        List<String> paths = uri.getPathSegments();
        // Expects at least one path segment; with none, get(0) throws IndexOutOfBoundsException.
        return "external".equals(paths.get(0));
    }

    /**
     * Full-window black backdrop for the fullscreen view.
     */
    class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch that reaches it, so none pass to the views below.
            return true;
        }
    }
}
