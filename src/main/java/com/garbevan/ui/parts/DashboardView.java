/*
 * Hosts a JavaScript-enabled WebView as a dashboard, with a title bar and a background image view.
 * Navigation runs through DashboardClient, which passes page starts, page finishes and link clicks
 * to every registered DashboardViewListener. It then routes each link to NativeConnection, a
 * market app, an outside browser, a mail app, or back into the WebView. The home URL from
 * setHomeDashboardUrl is shared by loadHome, goBack, canGoBack and the title logic, and must be
 * set before hasShownHomeView or goBack run. The needReload flag is raised when a web page is
 * handed to an outside activity and cleared by the load and reload methods.
 */
package com.garbevan.ui.parts;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevan.Global;
import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeConnection;
import com.garbevan.ui.NativeRequestController;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class DashboardView extends FrameLayout {
    
    /**
     * Start page of the dashboard; it is compared by exact string equality with the WebView's
     * current URL to decide whether the home page is showing.
     */
    private String               homeDashboardUrl;
    /**
     * Passed to NativeConnection when a native request URL is intercepted; it stays null until
     * setNativeRequestController is called.
     */
    private NativeRequestController  controller;
    private TextView                      pageTitle;
    private WebView              webView;
    /**
     * Image view from the inflated layout that receives background drawables in place of this
     * FrameLayout itself. This null initializer runs only after the superclass constructor has
     * returned.
     */
    private ImageView                              background = null;
    /**
     * Set when onPageStarted hands an http or https page to an outside activity, so the host can
     * poll isNeedReloading and reload the dashboard.
     */
    private boolean needReload = false;
    
    /**
     * Listeners keyed by a caller-chosen name; registering under an existing key replaces the
     * earlier listener, and HashMap gives no fixed notify order.
     */
    private HashMap<String, DashboardViewListener> listeners = new HashMap();

    public DashboardView(Context context, AttributeSet set) {
        super(context, set);
        init(context);
        // Kept for string lookups and the mail intent in the client callbacks.
        currentContext = context;
    }
    
    public DashboardView(Context context) {
        super(context);
        init(context);
        currentContext = context;
    }

    /**
     * Inflates the dashboard layout, configures the WebView, and applies any background drawable
     * that arrived before the image view existed.
     */
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" }) 
    private void init(Context context) {
        View root = View.inflate(context, R.layout.pn_dashboard_view, null);
        addView(root);
        
        pageTitle = (TextView) root.findViewById(R.id.TitleTextView);
        webView   = (WebView) root.findViewById(R.id.WebView);
        
        webView.setVerticalScrollBarEnabled( false );
        webView.setHorizontalScrollBarEnabled( false ); 
        webView.setBackgroundColor( Color.TRANSPARENT );
        webView.setVerticalScrollbarOverlay( true );
        // setLayerType exists from API 11, so older releases keep the default rendering.
        if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
        	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled( true );
        
        // This setting exists from API 16; it keeps pages loaded from file: URLs from reading
        // content of any origin.
        if(Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
        	webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        
        webSettings.setLightTouchEnabled(false);


        webView.setWebViewClient(new DashboardClient());
        webView.setWebChromeClient(new WebChromeClient() {
        	
            // Shows the alert text as a toast and confirms at once, so the page's alert call
            // returns without a modal dialog; returning true tells the WebView the alert is
            // handled.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                PNLog.i(LogFilter.DASHBOARD, "Javascript Alert(" + message + ")");
                Toast.makeText(getContext(),  message, Toast.LENGTH_LONG).show();
                result.confirm();
                return true;
            }
        });
        
        background    = (ImageView) root.findViewById(R.id.WebviewBackgroundImage);
        // The superclass constructor can call the overridden setBackgroundDrawable or
        // setBackgroundResource, for example for a background attribute, before this image view is
        // found. Such a drawable was parked in the drawable field; it is applied here and then
        // released.
        if(drawable != null) background.setImageDrawable(drawable);
        drawable = null;
    }
    
    public void setNativeRequestController(NativeRequestController c) {
        controller = c;
    }

    public void setHomeDashboardUrl(String url) {
        this.homeDashboardUrl = url;
    }
    
    public void setTitleText(String title) {
        this.pageTitle.setText(title);
    }

    public void registerDashboardViewListener(String key, DashboardViewListener aListener) {
        this.listeners.put(key, aListener);
    }

    public void removeDashboardViewListener(String key) {
        this.listeners.remove(key);
    }
    
    public void removeAllDashboardViewListener() {
        this.listeners.clear();
    }
    
    /**
     * Saves the WebView history and the title under a fixed key that restoreState reads back.
     */
    public void saveState(Bundle outState) {
        webView.saveState(outState);
        outState.putCharSequence("com.garbevan.ui.parts.DashboardView.title", pageTitle.getText());
    }

    public void restoreState(Bundle state) {
        webView.restoreState(state);
        // Reapplies the transparent background that init sets, after the restored WebView state.
        webView.setBackgroundColor(Color.TRANSPARENT);
        CharSequence title = state.getCharSequence("com.garbevan.ui.parts.DashboardView.title");
        if (title != null) {
            pageTitle.setText(title);
        }
    }
    
    public void clearHistory() {
        webView.clearHistory();
    }
    
    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }
    
    public boolean isNeedReloading(){
    	return needReload;
    }

    /**
     * A null URL falls back to the home page. Otherwise the URL loads directly and needReload is
     * cleared, because the dashboard is showing content again.
     */
    public void loadUrl(String url) {
        if(url == null) {
            this.loadHome();
            return;
        }
        needReload = false;
        if(this.webView != null) {
        	webView.loadUrl(url);
        } else {
        	PNLog.w("WebView is null.");
        }
    }
    
    /**
     * Posts loadUrl to the given handler's queue, so the load runs on that handler's thread after
     * its current work.
     */
    public void loadUrlAtHandlerPost(final String url, Handler handler) {
        handler.post(new Runnable() {
            public void run() {
            	PNLog.d(LogFilter.UI, "loadUrlAtHandlerPost.");
                DashboardView.this.loadUrl(url);
            }
        });
    }

    /**
     * Loads homeDashboardUrl and, through updateTitleLavel, sets the title to the game title from
     * the controller config.
     */
    public void loadHome() {
    	needReload = false;
        webView.loadUrl(homeDashboardUrl);
        updateTitleLavel(homeDashboardUrl);
    }
    
    /**
     * Besides stopping the WebView, this calls NativeConnection.destroyAllRequests, whereas page
     * starts and ordinary link loads call cancelAllRequests.
     */
    public void stopLoading() {
        webView.stopLoading();
        NativeConnection.destroyAllRequests();
    }
    
    public void reload() {
        this.reload(false);
    }
    
    /**
     * Posts a reload that first clears the shown page.
     */
    public void reloadAtHandlerPost(Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
            	DashboardView.this.reload(true);
            }
        });
    }
    
    /**
     * With clearView the current content is blanked before the same URL is reloaded.
     */
    public void reload(final boolean clearView) {
    	needReload = false;
        if(clearView) webView.clearView();
        webView.reload();
    }
    
    /**
     * Returns true when the back press is consumed; on the home page it returns false. Elsewhere,
     * if canGoBack allows it and the WebView has history, a script runs history.back only when the
     * page's localize data is present; if canGoBack refuses, the press is still consumed. Example:
     * on a non-home page with BACK allowed but no WebView history, it returns false.
     */
    public boolean goBack() {
        boolean result = false;
        PNLog.i(LogFilter.DASHBOARD, "go back from:"+webView.getUrl());
        if (hasShownHomeView() == false) {
            if (canGoBack() == true) {
                if (webView.canGoBack() == false) {
                    return result;
                }
                needReload = false;
                webView.loadUrl("javascript:if($&&$.localize&&$.localize.data&&$.localize.data.application){history.back(-1)}");
            }
            result = true;
        }
        return result;
    }
    
    public String getUrl() {
    	return webView.getUrl();
    }
    
    /**
     * True only when the home URL is set, the home page is not showing, and
     * Global.checkCanUseButtons allows BACK for the current URL. An IllegalArgumentException from
     * that check is logged and counts as false.
     */
    public boolean canGoBack() {
        boolean result = false;
        if ((homeDashboardUrl != null) && (webView != null) && (!hasShownHomeView())) {
            // using Global.checkCanUseButtons.
            try {
                result = Global.checkCanUseButtons(Global.Buttons.BACK, webView.getUrl());
            } catch (IllegalArgumentException e) {
                PNLog.w(e.getMessage());
            }
        }

        return result;
    }
    
    /**
     * Exact string comparison, so the home page with a different query or fragment counts as not
     * home.
     */
    public boolean hasShownHomeView() {
        return homeDashboardUrl.equals(webView.getUrl());
    }
    
    /**
     * The home URL gets the game title from config; any other URL takes its nav_bar_title query
     * parameter. Example: page.html?nav_bar_title=Rooms sets the title to Rooms. With no such
     * parameter, or with a null or unparseable URL, the title stays unchanged.
     */
    private void updateTitleLavel(String url) {
        if(url != null) {
            if (url.equals(this.homeDashboardUrl)) {
                this.pageTitle.setText(GarbevanController.getInstance().getConfig().mGameTitle);
            } else {
                try {
                    List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF8");
                    for (NameValuePair param : params) {
                        if(param.getName().equals("nav_bar_title")) {
                        	this.pageTitle.setText(param.getValue());
                        	return;
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public void showTitle(){
        pageTitle.setVisibility(View.VISIBLE);
    }
    
    public void hideTitle(){
        pageTitle.setVisibility(View.GONE);
    }
    
    private Context currentContext;
    private Drawable drawable;
    
    /**
     * Overrides View's setter so the drawable goes to the image view; before init has found that
     * view, the drawable is kept for init to apply.
     */
    public void setBackgroundDrawable(Drawable background) {
        if(this.background == null) {
        	drawable = background;
        } else {
        	this.background.setImageDrawable(background);
        }
    }
    
    /**
     * Same routing as setBackgroundDrawable, but for a resource id.
     */
    public void setBackgroundResource(int resid) {
    	if(this.background == null) {
    		drawable = getResources().getDrawable(resid);
    	} else {
    		this.background.setImageResource(resid);
    	}
    }
    
    /**
     * Forwards WebView events to the listeners and decides which URLs may load inside the
     * dashboard.
     */
    class DashboardClient extends WebViewClient {
        /**
         * http and https URLs count as outside web links unless they contain //192.168., which
         * stays inside the WebView.
         */
        private boolean isHttpRequest(String url) {return (url.startsWith("http:") || url.startsWith("https:")) && !url.contains("//192.168.");}
        private boolean isMailRequest(String url) { return url.startsWith("mailto:"); }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            PNLog.i(LogFilter.DASHBOARD, "onError("+description+"):"+failingUrl);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            Iterator<DashboardViewListener> i = listeners.values().iterator();
            while (i.hasNext()) {
                DashboardViewListener aListener = i.next();
                aListener.onPageFinished(view, url);
            }
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        	PNLog.d(LogFilter.DASHBOARD, "Resource : " + url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            PNLog.i(LogFilter.DASHBOARD, "Started : " + url);
            // Cancels native requests left from the previous page before the listeners see the new
            // start.
            NativeConnection.cancelAllRequests();
            Iterator<DashboardViewListener> i = listeners.values().iterator();
            while (i.hasNext()) {
                DashboardViewListener aListener = i.next();
                aListener.onPageStarted(view, url, favicon);
            }
            
            // An outside web page can still reach this point, for instance through loadUrl, which
            // bypasses shouldOverrideUrlLoading. It is stopped and opened by an ACTION_VIEW
            // activity, and needReload tells the host the dashboard can be reloaded.
            if(isHttpRequest(url)) {
            	webView.stopLoading();
            	needReload = true;
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		getContext().startActivity(intent);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            PNLog.i(LogFilter.DASHBOARD, "shouldOverrideUrlLoading : " + url);
            // A null URL or the literal text null is logged, and returning false leaves it to the
            // WebView's own handling.
            if(url == null || url.equals("null")) {
                PNLog.w("URL is invalid. "+url);
                return false;
            }

            // Listeners are only notified; their return values do not affect the routing below.
            Iterator<DashboardViewListener> i = listeners.values().iterator();
            while (i.hasNext()) {
                DashboardViewListener aListener = i.next();
                aListener.shouldOverrideUrlLoading(view, url);
            }
            
            // Native request URLs are always consumed, whether or not NativeConnection recognised
            // the action.
            if (NativeConnection.isNativeRequest(url)) {
                if (NativeConnection.nativeActionWithWebView(url, controller, DashboardView.this)) {
                    return true;
                } else {
                    PNLog.e("Unknown request is received");
                    return true;
                }
            }
            // Market links open the store app; if no activity can handle them, an OK-only alert is
            // shown on the controller's current activity.
            if(MarketUtil.isAndroidMarketApp(url)){
                try{
                    MarketUtil.startMarketActivity(getContext(), url);
                }
                catch(ActivityNotFoundException e){
                    String title = "Android Market Not Found";
                    String body = "Android " + currentContext.getString(R.string.PN_UI_Market_not_found);
                    new GarbevanAlertDialog(
                            GarbevanController.getInstance().getCurrentActivity(), null, null,
                            title, body, GarbevanAlertDialog.GarbevanAlertType.OK
                            ).show();
                }
                
                return true;
            }
            
            // Same handling for au one Market links.
            if(MarketUtil.isAuoneMarket(url)){
                try{
                    MarketUtil.startMarketActivity(getContext(), url);
                }
                catch(ActivityNotFoundException e){
                    String title = "au one Market Not Found";
                    String body = "au one " + currentContext.getString(R.string.PN_UI_Market_not_found);
                    new GarbevanAlertDialog(
                            GarbevanController.getInstance().getCurrentActivity(), null, null,
                            title, body, GarbevanAlertDialog.GarbevanAlertType.OK).show();
                }
                
                return true;
            }
            
            // Outside web links open in another activity and never load in the WebView.
            if(isHttpRequest(url)) {
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		getContext().startActivity(intent);
	    		return true;
            }
            // mailto links go to a mail app if one exists, and the current page is reloaded either
            // way.
            if(isMailRequest(url)) {
            	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
	    		try {
	    			currentContext.startActivity(intent);
	    		} catch (ActivityNotFoundException e) {
	    			PNLog.w("No mail application for " + url);
	    		}
	    		view.reload();
	    		return true;
            }
            
            // inroom_joined.html is reloaded with the current page as its referrer, and returning
            // true drops the original load.
            if(url.contains("inroom_joined.html")){
            	loadUrl(getAddingReferrerUrl(url));
            	return true;
            }
            
            // Any other URL loads in the WebView; the title follows the new URL and pending native
            // requests are cancelled.
            updateTitleLavel(url);
            NativeConnection.cancelAllRequests();
            return false;
        }
        /**
         * Appends referrer= with the current page URL minus its query. Example: current page
         * index.html?x=1 and link inroom_joined.html?room=5 give
         * inroom_joined.html?room=5&referrer=index.html. Returns an empty string when the WebView
         * has no URL.
         */
        private String getAddingReferrerUrl(String _url){
    		PNLog.d(LogFilter.DASHBOARD, "Start. " + _url);
            String referrerUrl = "";
            String currentUrl = getUrl();
            if (currentUrl == null){
            	return "";
            }else{
            	String[] tmp = currentUrl.split("\\?");
            	currentUrl = "";
            	if (tmp.length != 0){
            		currentUrl = tmp[0];
            	}

            	StringBuffer result = new StringBuffer();
            	result.append(_url);
            	if (_url.contains("?")){
            		result.append("&");
            	}else{
            		result.append("?");	
            	}
            	result.append("referrer=" + currentUrl);
            	
            	referrerUrl = result.toString();
		    	PNLog.d(LogFilter.DASHBOARD, "new Url is " + result.toString());
            }
            return referrerUrl;
    	}
    }
    
    /**
     * The WebView is destroyed here, so any later load on this instance would use a destroyed
     * WebView.
     */
    @Override
    protected void onDetachedFromWindow() {
        PNLog.i(LogFilter.DASHBOARD, "onDetachedFromWindow");
        super.onDetachedFromWindow();

        stopLoading();
        webView.destroy();
    }
}
