/*
 * Shows a fixed Persian error toast with a size offset of 5. TtsDownloader posts this to the
 * speaker's handler when a request fails.
 */
package com.cyrinex.wikileitner;

import com.cyrinex.AppUtils;

final class NetworkErrorRunnable implements Runnable
{
    final TtsDownloader downloader;
    NetworkErrorRunnable(TtsDownloader d) {downloader = d;}
    public final void run() {AppUtils.showToastWithSizeOffset(App.instance, "دسترسی به موتور گفتار آنلاین میسر نیست!", 5);}
}
