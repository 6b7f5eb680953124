/*
 * A search bar with two states. Collapsed, only the search button shows. Tapping it expands the
 * bar: the edit frame and close button appear, the text field takes focus and the keyboard opens.
 * Tapping close clears the text, drops focus, collapses the bar and hides the keyboard. Each text
 * change is forwarded to the registered OnQueryTextListener, and mCollapsed records the state that
 * onMeasure reads.
 */
package com.eldezo.android.talk;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldezo.R;

public class SearchView extends LinearLayout {
	/**
	 * Field initialisers run before any constructor body, so these handlers exist when the
	 * constructor attaches them.
	 */
	private View.OnClickListener mOnClickListener = new ClickHandler();
	private TextWatcher mTextWatcher = new TextChangeWatcher();
	private OnQueryTextListener mOnQueryChangeListener;

	private ImageView mSearchButton;
	private View mSearchEditFrame;
	private ImageView mCloseButton;
	private EditText mSearchText;

	private boolean mCollapsed;
 
	public SearchView(Context context) {
		this(context, null);
	}

	private final TextView.OnEditorActionListener mOnEditorActionListener = new EditorActionHandler();
	
	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
		// which is why findView can search from this.
		inflater.inflate(R.layout.search_view, this, true);

		mSearchButton = (ImageView) PlatformUtils.findView(this, R.id.search_button);
		mSearchEditFrame = PlatformUtils.findView(this, R.id.search_edit_frame);
		mCloseButton = (ImageView) PlatformUtils.findView(this, R.id.close_button);
		mSearchText = (EditText) PlatformUtils.findView(this, R.id.search_text);

		mSearchButton.setOnClickListener(mOnClickListener);
		mCloseButton.setOnClickListener(mOnClickListener);

		mSearchText.addTextChangedListener(mTextWatcher);
		mSearchText.setOnEditorActionListener(mOnEditorActionListener);
		
		// Starts collapsed, with only the search button visible.
		updateViewsVisibility(true);
	}

	private int getPreferredWidth() {
		return this.getContext().getResources().getDimensionPixelSize(R.dimen.search_view_preferred_width);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When expanded, the width is forced to exactly the size offered by the parent, so the bar
		// fills the available width. When collapsed, it measures normally.
		if (mCollapsed) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void expand() {
		updateViewsVisibility(false);
		
		mSearchText.requestFocus();
		setImeVisibility(true);
	}

	public void collapse() {
		// Clearing the text first fires afterTextChanged with "", so the listener sees an empty
		// query before the bar collapses.
		mSearchText.setText("");
		this.clearFocus();
		updateViewsVisibility(true);
		setImeVisibility(false);
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryChangeListener = listener;
	}

	/**
	 * Hides the keyboard only when the field holds text, and always returns true, consuming every
	 * editor action.
	 */
	class EditorActionHandler implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (mSearchText.getText().toString().length() > 0) {
				setImeVisibility(false);
			}
			return true;
		}
	}

	@Override
	public void clearFocus() {
		// The keyboard is hidden using this view's window token before focus is released.
		setImeVisibility(false);
		super.clearFocus();
		mSearchText.clearFocus();
	}

	private void updateViewsVisibility(final boolean collapsed) {
		mCollapsed = collapsed;

		mSearchButton.setVisibility(collapsed ? VISIBLE : GONE);
		mSearchEditFrame.setVisibility(collapsed ? GONE : VISIBLE);
		mCloseButton.setVisibility(collapsed ? GONE : VISIBLE);
	}

	private void setImeVisibility(final boolean visible) {
		if (visible) {
			InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mSearchText, 0);
			}
		} else {
			InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	public void setHint(String hint) {
		mSearchText.setHint(hint);
	}
	
	class ClickHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mSearchButton) {
				expand();
			} else if (v == mCloseButton) {
				collapse();
			}
		}
	}

	/**
	 * Only afterTextChanged reports to the listener, and the listener's boolean result is ignored.
	 */
	class TextChangeWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			if (mOnQueryChangeListener != null) {
				mOnQueryChangeListener.onQueryTextChange(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	public boolean isCollapsed() {
		return mCollapsed;
	}

	public interface OnQueryTextListener {
		boolean onQueryTextChange(String s);
	}
}
