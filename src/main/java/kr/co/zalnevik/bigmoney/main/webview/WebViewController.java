/*
 * Manages a stack of WebViews inside one FrameLayout that it adds to a caller-supplied container.
 * loadUrl_FirstWebView builds the first WebView. Each popup window that a ChromeClient asks for is
 * pushed on top, and its ChromeClient sits at the same index in a parallel Vector. Navigation,
 * refresh, JavaScript calls and activity results act on the last (topmost) entry, while loadUrl
 * always targets the first. The WebViewClient shows a progress overlay while a page loads, keeps a
 * referrer built from the previously finished URL, and reports page start, finish and error
 * through the Event callback. loadUrl_FirstWebView must run before the navigation and load
 * methods, which read the stacks without an empty check, and destroy is meant to be called when
 * leaving the screen.
 */
package kr.co.zalnevik.bigmoney.main.webview;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Vector;

import kr.co.zalnevik.bigmoney.main.R;

public class WebViewController {

    /**
     * Callbacks to the owner. webInitFinished fires only for the first WebView, after initWebView
     * has applied its settings and before the first load, so the owner can add its own setup
     * before any page starts.
     */
    public interface Event {
        void webInitFinished(WebView webView);
        void webPageStarted(WebView webView, String url);
        void webPageFinished(WebView webView, String url);
        void webPageReceiveError(WebView webView, Uri uri, int errorCode, String description);
    }

    // WebView, ChromeClient 목록 관리를 위한 Vector
    // WebView, ChromeClient 각각 item 을 같은 index 로 관리
    private final String TAG = "WebViewController";
    private Handler handler = new Handler();
    /**
     * Index 0 is the WebView created by loadUrl_FirstWebView, and later entries are popups in
     * creation order, so the last one is shown on top. Indices match stackChromeClient one for
     * one: initWebView adds to both, and each removal takes the same index out of both.
     */
    private Vector</* open webview list*/WebView> stackDisplayWebView = new Vector<>();
    private Vector</* list of ChromeClient related to WebView*/ChromeClient> stackChromeClient = new Vector<>();

    private Activity mActivity = null;
    private ViewGroup webViewContainer = null;
    /**
     * Child order matters: WebViews are inserted below the progress views so the loading overlay
     * draws over them, and child 0 is always the first WebView.
     */
    FrameLayout wrapperLayout = null;
    private ProgressBar progressBar = null;
    private View progressBarBG = null;
    private WebViewController webViewController;
    private Event event;

    private final long ANIM_DURATION_OPEN = 300;
    private final long ANIM_DURATION_CLOSE = 300;

    /**
     * Holds the last finished URL. onPageStarted copies it into referrer, so referrer names the
     * page that finished before the one now loading. For example, if A finishes and then B starts,
     * referrer becomes A.
     */
    private String oldUrl = "";
    private String referrer = "";

    public WebViewController(Activity activity, ViewGroup webViewContainer, Event event)
    {
        mActivity = activity;
        this.webViewContainer = webViewContainer;
        webViewController = this;
        this.event = event;

    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * Tears down any previous wrapper and every WebView, then builds a new wrapper holding a dim
     * background, a spinner and one fresh WebView. hasHardware chooses between software and
     * hardware layer rendering. The page is POSTed when postData is non-null and fetched with GET
     * otherwise, and referrer starts out as this URL.
     */
    public void loadUrl_FirstWebView(Context context, String url, byte[] postData, boolean hasHardware)
    {
        webViewContainer.removeView(wrapperLayout);
        if (wrapperLayout != null) {
            // Child 0 is the first WebView, because it was added at index 0, so this undoes the
            // registerForContextMenu call made when it was created.
            mActivity.unregisterForContextMenu(wrapperLayout.getChildAt(0));
            wrapperLayout.removeAllViews();
        }
        removeAllWebView();

        wrapperLayout = new FrameLayout(context);
        webViewContainer.addView(wrapperLayout);

        // 프로그레스 바
        progressBarBG = new FrameLayout(context);
        progressBarBG.setBackgroundColor(ContextCompat.getColor(context, R.color.alpha30));
        FrameLayout.LayoutParams frameLayoutParamsProgressBarBG = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        progressBarBG.setLayoutParams(frameLayoutParamsProgressBarBG);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams frameLayoutParamsProgressBar = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        progressBar.setLayoutParams(frameLayoutParamsProgressBar);

        // The background goes in before the spinner so the spinner draws above the dimmed area.
        wrapperLayout.addView(progressBarBG);
        wrapperLayout.addView(progressBar);

        WebView webView = new NonLeakingWebView(context);
        if (!hasHardware)
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        else
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // Index 0 puts the WebView under both progress views, giving the order [webView,
        // background, spinner].
        wrapperLayout.addView(webView, 0);
        mActivity.registerForContextMenu(webView);
        // initWebView pushes the WebView onto both stacks; removeAllWebView has just emptied them,
        // so this becomes the sole entry at index 0.
        initWebView(webView);
        event.webInitFinished(webView);
        // History is cleared so that canGoBack starts out false for the new first page.
        webView.clearHistory();
        webView.clearCache(true);
        if (postData != null) {
            webView.postUrl(url, postData);
        } else {
            webView.loadUrl(url);
        }
        referrer = url;
        SB_DLog.d(TAG, "Webview first Load URL : " + url);
    }

    // WebView 에서 새로운 페이지 Load
    public void loadUrl(String url, byte[] postData) {
        // Always targets the bottom WebView, even when popups are open, so the page loads
        // underneath any popup. Vector.firstElement throws if the stack is empty.
        WebView webView = stackDisplayWebView.firstElement();
        if (postData != null) {
            webView.postUrl(url, postData);
        } else {
            webView.loadUrl(url);
        }
        SB_DLog.d(TAG, "Webview Load URL : " + url);
    }

    public void refreshWebPage()
    {
        try {
            // Reloads the topmost WebView. Any exception, including NoSuchElementException from an
            // empty stack, is caught and printed.
            WebView webView = stackDisplayWebView.lastElement();
            webView.reload();
            SB_DLog.d(TAG, "refresh webview");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 특정 WebView 에서 자바스크립트 호출
    public void callJavascript(final String script)
    {
        // Runs only on the topmost WebView and only for scripts that start with "javascript:". The
        // load is posted to handler, which was created on the thread that built this controller,
        // so loadUrl runs on that thread's looper rather than the caller's.
        final WebView webView = getCurrentWebView();
        if (null != webView) {
            if(script.startsWith("javascript:")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(script);
                    }
                });

            }else
            {
                SB_DLog.e(TAG, "invalid javascript Call : " + script);
            }
        }else
        {
            SB_DLog.e(TAG, "invalid javascript Call : webview is null");
        }
    }



    // 웹뷰 환경 설정
    private void initWebView(WebView webView) {
        // Mixed-content mode and third-party cookies are set only on API 21 and above, where these
        // methods exist. setAcceptCookie changes the process-wide CookieManager, while the
        // third-party setting applies to this WebView alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final WebSettings webSettings = webView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);                 // 혼합 모드 : https 페이지는 http 컨텐츠 조회 불가
            CookieManager cookieManager = CookieManager.getInstance();                              // 쿠키 매니저 생성
            cookieManager.setAcceptCookie(true);                                                    // 일반 쿠키 허용
            cookieManager.setAcceptThirdPartyCookies(webView, true);                                // Third-Party 쿠키 허용, Third-Party 쿠키는 안드로이드 5.0 버전부터 지원됨.
        }
        // WebView timers are shared by every WebView in the process, and destroyWebView calls
        // pauseTimers, so they are resumed here for each new WebView.
        webView.resumeTimers();
        WebSettings webViewSetting = webView.getSettings();

        webViewSetting.setJavaScriptEnabled(true);                                              // 자바스크립트 사용 먼저적으로 허용. 여기서는 전체적으로 다 적용. 만일 원하는 페이지에서만 허용 하려면 오버라이드 할 때 조정 가능할거 같음
        webViewSetting.setDomStorageEnabled(true);                                              // dom 형태 지원
        // Together with setJavaScriptCanOpenWindowsAutomatically, this lets window.open reach the
        // chrome client, which builds the popup through createPopupWebView.
        webViewSetting.setSupportMultipleWindows(true);                                         // 멀티 웹뷰 지원(창 생성시 필요)
        webViewSetting.setSupportZoom(true);
        webViewSetting.setBuiltInZoomControls(true);                                            // 줌 컨트롤 허용
        webViewSetting.setDisplayZoomControls(false);                                           // 하단 줌 컨트롤 숨김
        webViewSetting.setTextZoom(100);                                                        // WebView 내의 text zoom (default 100)
        webViewSetting.setJavaScriptCanOpenWindowsAutomatically(true);                           // 자바스크립에서 새창을 열도록 허용
        webViewSetting.setUseWideViewPort(true);                                                // true: 각각의 웹페이지에서 설정된 뷰포트를 사용
        webView.setInitialScale(1);                                                             // 처음 초기화 스케일 설정.

        webView.setDownloadListener(createDownloadListener());
        webView.setWebViewClient(createWebViewClient());

        ChromeClient chromeClient = createWebChromeClient();
        webView.setWebChromeClient(chromeClient);

        // Each WebView gets its own new ChromeClient, and both are appended in the same step so
        // their indices stay paired; a popup built through createPopupWebView therefore lands on
        // top.
        stackDisplayWebView.add(webView);
        stackChromeClient.add(chromeClient);
    }

    // 모든 웹뷰 닫기
    private void removeAllWebView()
    {
        // remove webview
        for(int i=0; i<stackDisplayWebView.size(); i++)
        {
            // Destroys every WebView and then every ChromeClient, and empties both vectors. It
            // does not detach views from the layout, so callers remove the wrapper's children
            // themselves.
            WebView webView = stackDisplayWebView.get(i);
            destroyWebView(webView);
        }

        stackDisplayWebView.clear();

        for(int i=0; i<stackChromeClient.size(); i++)
        {
            ChromeClient webChromeClient = stackChromeClient.get(i);
            webChromeClient.destroy();
        }
        stackChromeClient.clear();
    }

    // WebView 객체 해제
    private void destroyWebView(WebView webView)
    {
        SB_DLog.e(TAG, "destroy WebView : " + webView.getUrl());

        // The clients and listener are detached first, so the blank load below cannot trigger
        // callbacks into this controller, such as onPageStarted showing the progress overlay.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.setDownloadListener(null);

        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        // This pauses timers for every WebView in the process; a WebView created later gets them
        // back through initWebView's resumeTimers.
        webView.pauseTimers();
        webView.destroy();
    }

    // 화면을 빠져나갈 때 호출되어야 함
    public void destroy()
    {
        // Removes the wrapper from the container, unregisters the first WebView, destroys all
        // WebViews and ChromeClients, and drops the Activity reference.
        webViewContainer.removeAllViews();
        if (wrapperLayout != null) {
            mActivity.unregisterForContextMenu(wrapperLayout.getChildAt(0));
            wrapperLayout.removeAllViews();
        }
        removeAllWebView();
        mActivity = null;
    }


    public void setVisibility(Integer value)
    {
        if (wrapperLayout != null) {
            // value is unboxed from the Integer and expected to be a View visibility constant such
            // as View.GONE.
            wrapperLayout.setVisibility(value);
        } else {
            Log.e(TAG, "setVisibility not called: was wrapperLayout is null");
        }
    }


    // WebViewClient 생성
    private WebViewClient createWebViewClient() {

        // http and https URLs go to UrlChecker.externalBrowserOpenPage. When it returns true, the
        // load is consumed, and if the requesting WebView is a popup it is closed at once, with no
        // animation; the bottom WebView is never removed this way. Any other scheme is handled by
        // UrlChecker.intentSchemeCheck, whose result decides whether the WebView skips the load.
        WebViewClient webViewClient = new NonLeakingWebView.WeakRefWebViewClient(mActivity) {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "url: " + url);
                if (url.startsWith("http://") || url.startsWith("https://")) {

                    if(UrlChecker.externalBrowserOpenPage(mActivity, url, null)) {
                        if (view != stackDisplayWebView.firstElement()) webViewController.removePopupWebView(view);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    return UrlChecker.intentSchemeCheck(url, mActivity);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                referrer = oldUrl;
                if (event != null) {
                    event.webPageStarted(view, url);
                }

                // Resets the spinner through AnimationHelper and shows the overlay, then schedules
                // the pop-and-move animation for 2000 ms later. If the page finishes at 1500 ms,
                // onPageFinished cancels it and it never starts; at 2500 ms it has already run.
                AnimationHelper.revertValueByCenterPopAndSideMove(progressBar, 200, 200);

                progressBar.setVisibility(View.VISIBLE);
                progressBarBG.setVisibility(View.VISIBLE);
                handler.postDelayed(runAnimByCenterPopAndSideMove, 2000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                progressBarBG.setVisibility(View.INVISIBLE);
                // removeCallbacks drops every pending post of this Runnable, including the several
                // that are queued when onPageStarted fires more than once before a finish.
                handler.removeCallbacks(runAnimByCenterPopAndSideMove);

                oldUrl = url;
                if (event != null) {
                    event.webPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Errors arrive through the four-argument overload; the failing URL string is
                // parsed into a Uri for the Event callback.
                handleError(view, errorCode, description, Uri.parse(failingUrl));
            }

            private void handleError(WebView view, int errorCode, String description, Uri failingUrl) {
                // The failing URL itself is used as the log tag.
                SB_DLog.e(failingUrl.toString(), "code: " + errorCode + " / desc: " + description);
                if (event != null) {
                    event.webPageReceiveError(view, failingUrl, errorCode, description);
                }
            }
        };
        return webViewClient;
    }


    // 다운로드 리스너 생성
    private DownloadListener createDownloadListener() {

        // Queues each download with DownloadManager into the public Downloads directory. The
        // notification stays visible after completion, and the file name is taken from
        // Content-Disposition when it is present.
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String fileUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try
                {
                    // 다운 로드매니져 생성
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(fileUrl));

                    // 파일 타입 설정
                    req.setMimeType(mimetype);

                    req.addRequestHeader("User-Agent", userAgent);
                    req.setDescription("Downloading file");

                    // Content-Disposition 에서 file name 만 추출
                    String fileNameTemp = contentDisposition == null ? "" : contentDisposition;
                    // If Content-Disposition is null or has no "filename=", the name is guessed
                    // from the URL and mime type. Otherwise everything after the last "filename="
                    // is kept and all double quotes are removed; for example, attachment;
                    // filename="report.pdf" gives report.pdf.
                    String fileName = !fileNameTemp.contains("filename=") ? URLUtil.guessFileName(fileUrl, null, mimetype) :
                            fileNameTemp.substring(fileNameTemp.lastIndexOf("filename=")+9).replaceAll("\"", "");
                    // Keeps only the part after the last / or \. For example, "a/b\c.txt" becomes
                    // "c.txt". With no separator, max(-1, -1) + 1 = 0, so the name stays whole.
                    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                    // A bare "." or ".." would name a directory rather than a file, so the guessed
                    // name is used instead.
                    if (fileName.equals(".") || fileName.equals("..")) {
                        fileName = URLUtil.guessFileName(fileUrl, null, mimetype);
                    }
                    req.setTitle(fileName);
                    req.allowScanningByMediaScanner();
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager)mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

                    dm.enqueue(req);
                    Toast.makeText(mActivity, "\ud30c\uc77c \ub2e4\uc6b4\ub85c\ub4dc \uc911...", Toast.LENGTH_LONG).show();
                }catch(Exception e){

                    // Runs on any exception from building or enqueueing the request. If
                    // WRITE_EXTERNAL_STORAGE is not granted, it shows a message and asks for the
                    // permission with request code 110; both rationale branches do the same thing.
                    // If it is already granted, only a failure toast is shown. The download is not
                    // retried here, and the permission result goes to the Activity.
                    int permissionResult = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionResult != PackageManager.PERMISSION_GRANTED)
                    {
                        boolean bPermission = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if(bPermission)
                        {
                            Toast.makeText(mActivity, "\ucca8\ubd80\ud30c\uc77c \ub2e4\uc6b4\ub85c\ub4dc\ub97c \uc704\ud574\n\ub3d9\uc758\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                        }
                        else
                        {
                            Toast.makeText(mActivity, "\ucca8\ubd80\ud30c\uc77c \ub2e4\uc6b4\ub85c\ub4dc\ub97c \uc704\ud574\n\ub3d9\uc758\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                        }
                    }
                    else
                    {
                        Toast.makeText(mActivity, "\ud30c\uc77c \ub2e4\uc6b4\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        return downloadListener;
    }


    // ChromeClient 생성
    // 알럿, 팝업창 등 웹 애니메이션, 기능
    private ChromeClient createWebChromeClient(){

        // The callback lets the ChromeClient ask this controller to add popup WebViews to the
        // layout and stacks, and to remove them again.
        ChromeClient chromeClient = new ChromeClient(mActivity, "download", new ChromeClient.CallBack() {
            @Override
            public WebView createPopupWebView(Context context) {
                // 화면 표시
                WebView popupWebView = new NonLeakingWebView(context);
                // initWebView places the popup on top of both stacks with its own new
                // ChromeClient.
                initWebView(popupWebView);
                mActivity.registerForContextMenu(popupWebView);

                // Inserts just below the last child, the spinner. With [webView0, background,
                // spinner], the count is 3 and index 2 gives [webView0, background, popup,
                // spinner]; a second popup goes in at index 3, above the first.
                wrapperLayout.addView(popupWebView, wrapperLayout.getChildCount() - 1);

                // Width and height are divided as integers and then widened, so a width of 1081
                // gives a pivot of 540.0 at the wrapper's center.
                float pivot_x = wrapperLayout.getWidth()/2;
                float pivot_y = wrapperLayout.getHeight()/2;

                final Animation open_ani = AnimationFactory.getInstance(mActivity).createPopupAnimation(pivot_x, pivot_y, ANIM_DURATION_OPEN);
                popupWebView.startAnimation(open_ani);

                return popupWebView;
            }

            // 팝업창 삭제
            @Override
            public void removePopupWebView(final WebView window, final Runnable completion) {
                // The popup is removed from the layout and both stacks only when the close
                // animation ends, and completion runs after that removal.
                final Animation close_ani = AnimationFactory.getInstance(mActivity).createCloseAnimationByOpenedPosition(ANIM_DURATION_CLOSE);
                close_ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        webViewController.removePopupWebView(window);
                        completion.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                window.startAnimation(close_ani);


            }
        });

       return chromeClient;
    }

    public void workOnActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Forwards the result to the ChromeClient of the topmost WebView.
        ChromeClient chromeClient = stackChromeClient.lastElement();
        chromeClient.workOnActivityResult(requestCode, resultCode, intent);
    }

    // canGoBack, 뒤로가기
    public boolean canGoBack()
    {
        // With only the first WebView open, its own history decides. With popups open, the answer
        // is always true, because goBack can close the top popup.
        if(stackDisplayWebView.size() == 1)
            return stackDisplayWebView.lastElement().canGoBack(); // 최하단 webView 자신
        return true;
    }

    // doBack, 뒤로가기 상태 체크
   public boolean goBack()
    {

        // Returns false only when the single remaining WebView has no history, leaving the back
        // action to the caller. Otherwise it navigates back in the top WebView, or, for a popup
        // with no history, animates it closed and removes it when the animation ends; it returns
        // true right away, before that removal.
        if(stackDisplayWebView.size() == 1)
        {
            if(stackDisplayWebView.lastElement().canGoBack())
                stackDisplayWebView.lastElement().goBack();
            else {
                return false;
            }

        }else
        {
            if(stackDisplayWebView.lastElement().canGoBack())
            {
                stackDisplayWebView.lastElement().goBack();
            }else
            {
                final WebView window = stackDisplayWebView.lastElement();
                final Animation close_ani = AnimationFactory.getInstance(mActivity).createCloseAnimationByOpenedPosition(ANIM_DURATION_CLOSE);
                close_ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        webViewController.removeLastPopupWebView(window);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                window.startAnimation(close_ani);
            }

        }
        return true;
    }

    // canGoForward
    public boolean canGoForward()
    {
        // Looks only at the topmost WebView's history.
        return stackDisplayWebView.lastElement().canGoForward();
    }

    // doForward,
    public boolean goForward()
    {
        // 현재 페이지에서 forward 가능할경우,
        if(stackDisplayWebView.lastElement().canGoForward())
        {
            stackDisplayWebView.lastElement().goForward();
            return true;
        }else
        {
            return false;

        }

    }

    /**
     * Reads the minimum size fields when it runs, which is after construction, so declaring them
     * below it does not matter.
     */
    private Runnable runAnimByCenterPopAndSideMove = new Runnable() {
        @Override
        public void run() {
            AnimationHelper.startCenterPopAndSideMove(wrapperLayout, progressBar, progressBarMinWidth, progressBarMinHeight);
        }
    };
    private final int progressBarMinWidth = 100;
    private final int progressBarMinHeight = 100;
    private final int progressBarMaxWidth = 200;
    private final int progressBarMaxHeight = 200;

    /**
     * Finds the WebView's index by identity, removes that index from both stacks, and destroys the
     * paired ChromeClient. It also hides the overlay, which the popup's own page load may have
     * left showing.
     */
    private void removePopupWebView(WebView webView)
    {
        mActivity.unregisterForContextMenu(webView);
        wrapperLayout.removeView(webView);
        webView.destroy();
        int index = stackDisplayWebView.indexOf(webView);
        stackDisplayWebView.remove(index);                              // webview 제거
        stackChromeClient.remove(index).destroy();                      // cmc 제거

        progressBar.setVisibility(View.INVISIBLE);
        progressBarBG.setVisibility(View.INVISIBLE);
    }

    // 마지막 페이지 제거
    private void removeLastPopupWebView(WebView webView)
    {
        // Removes the top index without searching, so it relies on webView being the top entry;
        // goBack passes lastElement.
        mActivity.unregisterForContextMenu(webView);
        wrapperLayout.removeView(webView);
        webView.destroy();
        int index = stackDisplayWebView.size() - 1;
        stackDisplayWebView.remove(index);
        stackChromeClient.remove(index).destroy();

        progressBar.setVisibility(View.INVISIBLE);
        progressBarBG.setVisibility(View.INVISIBLE);
    }

    // 현재 열린 페이지
    public String getCurrentPageUrl()
    {
        // Returns "" when no WebView exists. Otherwise it returns the topmost WebView's URL, which
        // WebView.getUrl can report as null.
        String url = "";
        if(stackDisplayWebView.isEmpty())
            return url;

        WebView currentWebView = stackDisplayWebView.lastElement();
        return currentWebView.getUrl();
    }


    // 현재 열린 웹뷰 페이지 갯수
    public int getCurrentOpenWebViewCount()
    {
        // A count of 1 means only the first WebView is open, with no popups.
        return stackDisplayWebView.size();
    }

    // 현재 열린 웹뷰 반환
    public WebView getCurrentWebView()
    {
        // Returns null before loadUrl_FirstWebView or after destroy; callJavascript checks for
        // that.
        if(stackDisplayWebView.isEmpty()) return null;
        return stackDisplayWebView.lastElement();
    }

}
