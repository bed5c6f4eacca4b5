/*
 * Runs the Facebook OAuth dialog in a WebView, redirects to a like page and tells a Listener
 * whether that page was liked. show() loads the dialog URL and puts up a spinner.
 * LocalWebViewClient watches page loads and, once a login page or the like page finishes, moves
 * the view into a full-screen Dialog. Pages signal events by navigating to "event:" URLs, which
 * the client turns into like, unlike or render handling; after a render, a screenshot scan can
 * also mark the page as liked. Every exit path ends in dismiss(), which closes both dialogs and
 * reports the result at most once.
 */
package com.selvinex.facebook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selvinex.slidesoccer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FacebookLikeView extends WebView
{
    private Context context;
    private String likeURL;
    /**
     * Result passed to the listener; an edge.create event or the screenshot scan sets it, and
     * edge.remove clears it.
     */
    private boolean liked = false;
    private Listener listener;
    /**
     * Spinner shown from show() until the first qualifying page finishes; set to null once
     * dismissed so later calls skip it.
     */
    private ProgressDialog progressDialog;
    /**
     * Full-screen host built in pageLoaded only when this view has no parent, so it stays null if
     * the caller put the view into its own layout.
     */
    private Dialog dialog;

    public interface Listener{
        public void facebookLikeResult(boolean liked);
    }

    FacebookLikeView(Context ctx){
        super(ctx);
        init(ctx);
    }

    /**
     * Reporting true lets the input method treat this view as a text editor, so the soft keyboard
     * can open for fields on the loaded page.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    private void init(Context ctx){
        this.context = ctx;
        WebSettings settings = this.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSavePassword(false);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The client holds a reference to this view so its callbacks can reach the private
        // lifecycle methods.
        this.setWebViewClient(new LocalWebViewClient(this));

        progressDialog = new ProgressDialog(ctx);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public void show(String url, String appID, Listener listener){

        likeURL = url;
        this.listener = listener;

        // The like URL goes out URL-encoded as redirect_uri, so for example "a b/c" is sent as
        // "a+b%2Fc" and the dialog returns to that page when it is done.
        String urlString = "https://www.facebook.com/dialog/oauth?client_id=" + appID;
        urlString += "&redirect_uri=";
        try {
            urlString += URLEncoder.encode(likeURL, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        this.loadUrl(urlString);

        // Cancelling the spinner, for example with the back key, ends the whole flow and reports
        // to the listener set above.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Called for an edge.create event, so the listener receives true.
     */
    private void exitAfterLike(){
        liked = true;
        dismiss();
    }

    private void pageLoaded(){
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Skipped when the dialog already exists or the caller has given this view a parent, so
        // repeated page loads never build a second dialog.
        if (dialog == null && getParent() == null){
            dialog = new Dialog(this.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // Adding the view as content gives it a parent, which is what stops the check above
            // from passing again.
            dialog.addContentView(this,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ImageButton button = new ImageButton(context);
            button.setImageResource(R.drawable.dialog_close);
            // Close button is 30 by 30 pixels and is layered over the web content because it is
            // added after it.
            button.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
            button.setAdjustViewBounds(true);
            button.setScaleType(ImageView.ScaleType.FIT_XY);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            dialog.addContentView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.show();
        }
    }

    /**
     * Every exit route comes here, whether close button, spinner cancel, load error, like event,
     * scan hit or detach, and it may run more than once.
     */
    private void dismiss(){
        this.stopLoading();
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        // The listener is cleared after its first report, so any later dismiss() call, such as the
        // one from onDetachedFromWindow, reports nothing.
        if (listener != null){
            listener.facebookLikeResult(liked);
            listener = null;
        }
    }



    /// Like checking:

    static final int minIdenticalColorCount = 40;
    /**
     * A run counts as a line only when more than minIdenticalColorCount matching pixels are
     * consecutive; minIdenticalLines such runs mark the page as liked.
     */
    static final int minIdenticalLines = 2;

    /**
     * Scans a snapshot of the rendered page for runs of pixels in a narrow colour range, and
     * closes the flow when enough runs are found.
     */
    private void checkAlreadyLiked(){
        this.setDrawingCacheEnabled(true);
        Bitmap cache = this.getDrawingCache();
        // The cache is copied first because turning the drawing cache off next releases its
        // bitmap.
        Bitmap bmp = (cache != null) ? Bitmap.createBitmap(cache) : null;
        this.setDrawingCacheEnabled(false);
        if (bmp == null) return;

        // Pixels are read row by row into one flat array, so a run can carry on from the end of
        // one row into the next.
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        int identicalColorCount = 0;
        int identicalLines = 0;

        for(int i = 0; i < pixels.length; i++){
            int pixel = pixels[i];
            // Only the red, green and blue channels are compared; alpha is masked away.
            int red = (pixel & 0x00ff0000) >> 16;
            int green = (pixel & 0x0000ff00) >> 8;
            int blue = pixel & 0x000000ff;
            if ((red >= 44 && red <= 47) && (green >= 63 && green <= 66) && (blue >= 117 && blue <= 121)){
                identicalColorCount ++;
            }
            else{
                // A run is judged when it ends. For example, 41 matching pixels and then a
                // different one make identicalLines 1, and a second such run makes it 2, which
                // sets liked and stops the scan.
                if (identicalColorCount > minIdenticalColorCount){
                    identicalLines++;
                    if (identicalLines >= minIdenticalLines)
                    {
                        liked = true;
                        break;
                    }
                }
                identicalColorCount = 0;
            }
        }
        // With no hit the view stays open and liked keeps its value.
        if (liked){
            dismiss();
        }
    }






    /**
     * Removing the view, including when the host dialog closes, ends the flow and reports the
     * result.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismiss();
    }



    //WebView handler

    private class LocalWebViewClient extends WebViewClient {

        private FacebookLikeView fbWebView;
        LocalWebViewClient(FacebookLikeView webView){
            fbWebView = webView;
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            fbWebView.dismiss();
        }

        /**
         * The failing load is cancelled and the whole flow ends with the current result.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
            handler.cancel();
            fbWebView.dismiss();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            // On versions below HONEYCOMB every started URL also goes through the event parsing;
            // the return value is ignored here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                shouldOverrideUrlLoading(view, url);
            }
        }

        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view,url);
            // Only the login page or a page whose URL contains the like URL brings up the dialog;
            // redirects in between keep the spinner showing.
            if (url.contains("login.php") || url.contains(likeURL)){
                fbWebView.pageLoaded();
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url){

            // http and https pages load normally in the view; a URL holding EVENT_SCHEME is
            // consumed and does not load.
            if (url.startsWith("http")) {
                return false;
            }
            else if (url.contains(EVENT_SCHEME)) {
                // The event name is whatever follows the first six characters, so
                // "event:edge.create" yields "edge.create".
                didObserveFacebookEvent(url.substring(EVENT_SCHEME.length()));
                return true;
            }
            return false;
        }

        final String EVENT_SCHEME = "event:";

        private void didObserveFacebookEvent(String event) {

            if (event.equals("edge.create")) {
                fbWebView.exitAfterLike();
            }
            else if(event.equals("edge.remove")) {
                // Unliking keeps the dialog open; the false result is reported only when the flow
                // later ends.
                fbWebView.liked = false;
            }
            else if (event.equals("xfbml.render")){
                // The scan waits 500 ms after the render event; the Handler posts back to the
                // thread that received this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fbWebView.checkAlreadyLiked();
                    }
                }, 500);
            }
        }
    }
};
