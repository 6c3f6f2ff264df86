/*
 * Base list activity that holds a "downloaded only" filter flag, shows it as a title bar with a
 * filter button, and passes the flag back to whichever activity started it. The flag starts from
 * the intent extra, and the activity result is set at once, so the caller gets the flag back even
 * if nothing changes. The flag can change in two ways: the user toggles the checkbox in the filter
 * popup, or a child activity returns a different value. Either way the new result is set and the
 * subclass's refresh() runs, so a change made deep in the navigation travels back up through each
 * parent.
 */
package com.elrador.droid.activities.music;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.widgets.QuickActionWindow;

public abstract class DownloadFilterListActivity extends ZumoListActivity implements Refreshable {

	private ImageButton filterButton;
	private TextView headerTitle;
	private View downloadFilterView;
	private boolean mDownloadedFilter = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before the subclass calls setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		downloadFilterView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.music_title_filter_bar, null);

		headerTitle = (TextView) downloadFilterView.findViewById(R.id.title);

		filterButton = (ImageButton) downloadFilterView.findViewById(R.id.button);
		// Opens a popup holding one checkbox row; the flag is captured on opening, so the dismiss
		// listener refreshes only when it really changed.
		filterButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Resources res = getResources();
				final boolean[] checked = { DownloadFilterListActivity.this.mDownloadedFilter };
				final String[] downloadAllOnly = { res.getString(
						R.string.filter_menu_hide_unavailable_music) };
				final boolean oldFilter = DownloadFilterListActivity.this.mDownloadedFilter;
				final QuickActionWindow qa = new QuickActionWindow(DownloadFilterListActivity.this, v);

				final ListItemViewHolder<ZumoIdentifiable> viewHolder = new ListItemViewHolder<ZumoIdentifiable>(
						DownloadFilterListActivity.this);
				viewHolder.getMainText().setText(R.string.filter_menu_hide_unavailable_music);

				viewHolder.getRightFrame().setVisibility(View.GONE);
				viewHolder.getImageFrame().setVisibility(View.GONE);
				viewHolder.getImage().setVisibility(View.GONE);
				viewHolder.getCheckBox().setVisibility(View.VISIBLE);
				viewHolder.getCheckBox().setClickable(true);
				viewHolder.getCheckBox().setFocusable(true);
				viewHolder.getCheckBox().setChecked(DownloadFilterListActivity.this.mDownloadedFilter);
				viewHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						DownloadFilterListActivity.this.mDownloadedFilter = ((CheckBox) v).isChecked();
						qa.dismiss();
					}
				});

				viewHolder.getView().setClickable(true);
				viewHolder.getView().setFocusable(true);
				viewHolder.getView().setLayoutParams(
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));

				viewHolder.getView()
						.findViewById(R.id.list_item_default_layout)
						.setLayoutParams(
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.FILL_PARENT));

				viewHolder.getView().setBackgroundResource(R.drawable.quickaction_slider_btn);
				// A tap anywhere on the row goes through the checkbox's own click handler, so row
				// and checkbox both update the flag the same way.
				viewHolder.getView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						viewHolder.getCheckBox().performClick();
						qa.dismiss();
					}
				});

				qa.addItem(viewHolder.getView());
				qa.setOnDismissListener(new PopupWindow.OnDismissListener() {

					public void onDismiss() {
						// Example: the flag was false when the popup opened and the box is now
						// checked, so the result carries true and the list reloads; closing
						// without a change does nothing.
						if (oldFilter != DownloadFilterListActivity.this.mDownloadedFilter) {
							Intent i = new Intent();
							i.putExtra("com.elrador.droid.activities.music.DownloadFilter",
									DownloadFilterListActivity.this.mDownloadedFilter);
							DownloadFilterListActivity.this.setResult(RESULT_OK, i);
							DownloadFilterListActivity.this.refresh();
						}
					}
				});

				qa.show();
			}
		});
		mDownloadedFilter = getIntent().getBooleanExtra("com.elrador.droid.activities.music.DownloadFilter", false);
		Intent i = new Intent();
		i.putExtra("com.elrador.droid.activities.music.DownloadFilter", mDownloadedFilter);
		this.setResult(RESULT_OK, i);

	}

	protected View getDownloadFilterView() {
		return downloadFilterView;
	}

	/**
	 * Takes the child's filter value as its own; when it differs, the new result is set and the
	 * list refreshed, which passes the change on to this activity's parent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final boolean oldFilter = mDownloadedFilter;
		mDownloadedFilter = data.getBooleanExtra("com.elrador.droid.activities.music.DownloadFilter", false);
		if (oldFilter != mDownloadedFilter) {
			Intent i = new Intent();
			i.putExtra("com.elrador.droid.activities.music.DownloadFilter", mDownloadedFilter);
			this.setResult(RESULT_OK, i);
			this.refresh();
		}
	}

	public boolean getDownloadedFilter() {
		return mDownloadedFilter;
	}

	public void setHeaderTitle(CharSequence label) {
		// The title view is null before onCreate inflates it and after onDestroy, so a call at
		// those times is ignored.
		if (headerTitle != null) {
			headerTitle.setText(label);
		}
	}

	@Override
	protected void onDestroy() {
		filterButton = null;
		headerTitle = null;
		downloadFilterView = null;
		super.onDestroy();
	}
}
