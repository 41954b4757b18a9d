/*
 * Four callbacks: initialization, error, success carrying a Uri, and page finished.
 */
package com.zenvira.smartio.models;

import android.net.Uri;

public interface IInAppListener {
    void onInitialized();
    void onError();
    void onSuccessfull(Uri url);
    void onPageFinished();
}
