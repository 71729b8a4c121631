package com.cn.pelnevo.pullableView;

/**
 * 下拉刷新, 上拉加载更多的回调接口
 */
public interface MyListener {
	/**
	 * 下拉刷新: 完成后调用pullToRefreshLayout.refreshFinish(int)
	 */
	void onRefresh(PullToRefreshLayout pullToRefreshLayout);

	/**
	 * 上拉加载更多: 完成后调用pullToRefreshLayout.loadmoreFinish(int, boolean)
	 */
	void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
}
