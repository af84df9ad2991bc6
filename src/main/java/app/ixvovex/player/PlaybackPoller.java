package app.ixvovex.player;

class PlaybackPoller implements Runnable {
    final WebPlayerActivity activity;

    PlaybackPoller(WebPlayerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Rescheduling stops once the WebView is destroyed.
        if (activity.webView == null) return;
        // Keeps the screen on while the native player or a page video
        // plays; repeats every 15 seconds.
        if (PlayerHolder.hasPlayer() && PlayerHolder.getPlayer().E()) {
            activity.setKeepScreenOn(true);
        } else {
            activity.webView.evaluateJavascript(
                "(function(){var v=document.querySelector('video');"
                    + "return !!(v&&!v.paused&&!v.ended);})()",
                s -> activity.setKeepScreenOn("true".equals(s)));
        }
        // Reposts itself every 15 s until removed.
        activity.mainHandler.postDelayed(this, 15_000);
    }
}
