/*
 * A fragment-hosted dialog, built fresh on each onCreateDialog call. Fragments made by Builder get
 * the default layout, filled from the Builder's texts and listeners. Each default button runs its
 * listener, if there is one, and then dismisses the fragment. The key listener and the Builder
 * values are read only when the dialog is created.
 */
package com.torravo.framework.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torravo.framework.R;

/**
 * 对话框Fragment的基类. 子类在调用super.onCreateDialog之前设置contentView, 之后自己设置内容;
 * 没有contentView时, 用Builder设置的标题、内容和两个按钮构建对话框.
 */
public class BaseDialogFragment extends DialogFragment {

	protected View contentView;
	protected Dialog dialog;
	protected FragmentActivity context;

	private String title;
	private String msg;
	private String negativeBtnText;
	private String positiveBtnText;
	private View.OnClickListener negativeClick;
	private View.OnClickListener positiveClick;
	private DialogInterface.OnKeyListener onKeyListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity is not a FragmentActivity.
		context = (FragmentActivity) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (onKeyListener != null) {
			dialog.setOnKeyListener(onKeyListener);
		}
		// A non-null contentView skips the default layout entirely. Builder texts and buttons are
		// then ignored, and the caller must set the dialog's content itself.
		if (contentView == null) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialogfragment_base, null);
			setText(view, R.id.title, title);
			setText(view, R.id.msg, msg);
			setButton(view, R.id.negativeButton, negativeBtnText, negativeClick);
			setButton(view, R.id.positiveButton, positiveBtnText, positiveClick);
			dialog.setContentView(view);
		}
		return dialog;
	}

	private void setText(View view, int id, String text) {
		TextView tv = (TextView) view.findViewById(id);
		tv.setText(text);
		// A null text hides the view; an empty string keeps it visible with no text.
		tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	private void setButton(View view, int id, String text, final View.OnClickListener listener) {
		Button button = (Button) view.findViewById(id);
		// A null label hides the button, and its listener is never attached, even if one was set.
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// Dismiss runs after the listener, so the listener sees the dialog still showing;
				// a null listener just closes it.
				dismiss();
			}
		});
	}

	/**
	 * 在show之前调用, 创建对话框时设置.
	 */
	public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
		this.onKeyListener = onKeyListener;
	}

	public static class Builder {
		/**
		 * Each Builder owns one fragment, and build returns that same instance every time, so
		 * setters called after build still change it.
		 */
		private final BaseDialogFragment fragment = new BaseDialogFragment();

		public Builder title(String title) {
			fragment.title = title;
			return this;
		}

		public Builder msg(String msg) {
			fragment.msg = msg;
			return this;
		}

		public Builder negativeBtnText(String text) {
			fragment.negativeBtnText = text;
			return this;
		}

		public Builder negativeClick(View.OnClickListener listener) {
			fragment.negativeClick = listener;
			return this;
		}

		public Builder positiveBtnText(String text) {
			fragment.positiveBtnText = text;
			return this;
		}

		public Builder positiveClick(View.OnClickListener listener) {
			fragment.positiveClick = listener;
			return this;
		}

		public BaseDialogFragment build() {
			return fragment;
		}
	}
}
