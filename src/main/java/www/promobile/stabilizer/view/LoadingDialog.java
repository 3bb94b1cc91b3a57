/*
 * Wraps a Dialog that shows the dialog_loading layout, sized to the screen minus the status bar,
 * which back presses and outside touches cannot close. build must run first; until then showDialog
 * and hideDialog do nothing and isShowing returns false.
 */
package www.promobile.stabilizer.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import utils.common.ScreenUtils;
import www.promobile.stabilizer.R;

public class LoadingDialog {
	private Dialog dialog;
	private LinearLayout background;

	public LoadingDialog build(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View v = inflater.inflate(R.layout.dialog_loading, null);
		background = (LinearLayout) v.findViewById(R.id.ll_background);
		dialog = new Dialog(context, R.style.LoadDialogStyle);// 创建自定义样式dialog

		dialog.setContentView(v);// 设置布局
		// An empty click listener takes taps on the content so they go nowhere.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		dialog.setCancelable(false);// 用户不能点击后退键关闭dialog
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();

		// 设置窗口高宽
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ScreenUtils.getScreenWidth();
		// Example: a 1920-pixel screen with a 60-pixel status bar gives a 1860-pixel window.
		lp.height = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(context);
		window.setAttributes(lp);
		return this;
	}

	public void showDialog() {
		if (null != dialog && !dialog.isShowing()) {
			dialog.show();
		}
	}

	public void hideDialog() {
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public boolean isShowing() {
		return null != dialog && dialog.isShowing();
	}
}
