// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which is not served: hands
// on to androidx SwipeRefreshLayout. Pulling down and autoRefresh() both start a refresh and tell
// the listener; finishRefresh() ends it.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {

    // Named in full: inside this class the bare name is SwipeRefreshLayout.OnRefreshListener.
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener listener;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        this.listener = listener;
        super.setOnRefreshListener(listener == null ? null : () -> listener.onRefresh(this));
    }

    /**
     * Tells the listener at once; the library's autoRefresh returns a boolean and tells it after
     * animating.
     */
    public void autoRefresh() {
        setRefreshing(true);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    @Override
    public RefreshLayout finishRefresh() {
        setRefreshing(false);
        return this;
    }
}
