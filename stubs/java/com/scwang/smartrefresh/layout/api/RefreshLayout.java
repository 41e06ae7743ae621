// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which is not served: the
// layout as its refresh listener sees it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh();
}
