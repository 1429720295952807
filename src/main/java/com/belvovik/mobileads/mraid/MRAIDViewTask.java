/*
 * Runnable that keeps one MRAIDView and, when run, passes it to two static MRAIDView methods in
 * order.
 */
package com.belvovik.mobileads.mraid;

final class MRAIDViewTask implements Runnable{

	final MRAIDView view;

	MRAIDViewTask(MRAIDView webview)
	{
		view = webview;
	}

	@Override
	public final void run()
	{
		MRAIDView.access$10600(view);
		MRAIDView.access$10700(view);
	}
}
