package androidx.media;

/**
 * What a media browser (a car head unit) receives from onLoadChildren; Result's constructor is
 * the library's own, so this sits in its package.
 */
public class BrowserResult<T> extends MediaBrowserServiceCompat.Result<T> {
    public T sent;

    public BrowserResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
