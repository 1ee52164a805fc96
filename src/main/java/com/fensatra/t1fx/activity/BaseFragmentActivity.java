/*
 * Hosts a stack of ToolbarFragment pages in one container and keeps the activity toolbar in step
 * with whichever page is on top. Each intent with extras, at launch or redelivered, becomes a page
 * through showFragment. That method hides the other pages, reuses a matching BillListFragment
 * instead of stacking a second one, and copies the page's title and button flags to the toolbar.
 * Back presses pop the top page and reveal the one beneath it. Toolbar action, filter and title
 * clicks are forwarded to the topmost visible page.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.fensatra.t1fx.R;

import app.order2.BillListFragment;
import app.order2.ToolbarFragment;
import app.util.BillUtils;

import java.util.List;

/**
 * 包含Fragment的标题栏Activity
 */
public class BaseFragmentActivity extends BaseScanActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after recreation the fragment manager restores the pages itself,
		// so the launch intent is not turned into another page.
		if (savedInstanceState == null) {
			onNewIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle arguments = intent.getExtras();
		if (!BillUtils.isEmptyValue((Object) arguments)) {
			Fragment fragment = ToolbarFragment.newInstance(this, arguments);
			showFragment(fragment);
		}
	}

	@Override
	public void onBackPressed() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		boolean finishActivity = BillUtils.isEmptyValue(fragments);
		
		if (!finishActivity) {
			// A page that is intercepting back consumes the press entirely, so nothing is popped,
			// shown or hidden.
			for (Fragment fragment : fragments) {
				if (fragment instanceof ToolbarFragment
						&& ((ToolbarFragment) fragment).isInterceptingBack()) {
					return;
				}
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			int hiddenFragment = 0;
			// Walks from the end of the list, and hiddenFragment counts the non-null entries seen
			// so far. The first counted entry is the top page, the second is the page revealed
			// beneath it, and every deeper page is hidden.
			for (int i = fragments.size() - 1; i >= 0; i--) {
				Fragment fragment = fragments.get(i);
				if (fragment != null) {
					// Pop the back stack when the topmost fragment is visible
					if (fragment.isVisible() && hiddenFragment == 0) {
						getSupportFragmentManager().popBackStack();
						finishActivity = true;
					} else if (hiddenFragment == 1) {
						// The revealed page becomes the source of the toolbar's title and flags,
						// and the activity stays open.
						applyFragmentState((ToolbarFragment) fragment);
						ft.show(fragment);
						applyFragmentState((ToolbarFragment) fragment);
						finishActivity = false;
					} else {
						ft.hide(fragment);
					}
					hiddenFragment++; 
				}
			}
			// The flag flips only when the list held nothing but nulls, so the activity then
			// finishes. Example: with pages A, B and C where C is visible, C is popped, B is shown
			// and A is hidden; the count is 3, so the flag stays false and the delayed check
			// decides. A lone visible C gives true with a count of 1, so the activity finishes at
			// once.
			finishActivity ^= hiddenFragment == 0;
			ft.commit();
		}

		if (finishActivity) {
			super.onBackPressed();
		} else {
			// After 200 ms, the activity finishes if no fragment reports isAdded(). The outer super call
			// bypasses this override, so the intercept check does not run again.
			toolbar.postDelayed(new Runnable() {

				@Override
				public void run() {
					int shownFragmentCount = 0;
					List<Fragment> fragments = getSupportFragmentManager().getFragments();
					for (Fragment fragment : fragments) {
						if (fragment != null && fragment.isAdded()) {
							shownFragmentCount++;
						}
					}
					if (shownFragmentCount == 0) {
						BaseFragmentActivity.super.onBackPressed();
					}
				}
			}, 200);
		}
	}

	@Override
	public void updateTitle(String newTitle) {
		super.updateTitle(newTitle);
	}

	/**
	 * fragmentHidden ends true when the page must be added. That happens when the manager holds
	 * nothing, or when no entry is the same instance or a BillListFragment of the same class.
	 */
	public void showFragment(Fragment fragment) {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		boolean fragmentHidden = BillUtils.isEmptyValue(fragments);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment newFragment = fragment;
		if (!fragmentHidden) {
			fragmentHidden = true;
			for (Fragment oldFragment : fragments) {
				if (oldFragment != null) {
					if (fragment == oldFragment) {
						ft.show(oldFragment);
						fragmentHidden = false;
					} else if (fragment.getClass().getCanonicalName()
							.equals(oldFragment.getClass().getCanonicalName())
							&& oldFragment instanceof BillListFragment) {
						((BillListFragment) oldFragment).readArguments(fragment.getArguments());
						ft.show(oldFragment);
						((BillListFragment) oldFragment).refresh();
						// From here the reused page stands in for the new one, so its state goes
						// to the toolbar and nothing is added to the back stack.
						fragment = oldFragment;
						fragmentHidden = false;
					} else {
						ft.hide(oldFragment);
					}
				}
			}
			newFragment = fragment;
		}
		if (fragmentHidden) {
			// The tag and the back-stack name are both the class's simple name.
			ft.add(R.id.fragment_container, newFragment, newFragment
					.getClass().getSimpleName());
			ft.addToBackStack(newFragment.getClass().getSimpleName());
		}
		applyFragmentState((ToolbarFragment) newFragment);
		ft.commit();
	}

	/**
	 * Copies the page's title and its action, title-click and filter flags onto the activity
	 * toolbar.
	 */
	private void applyFragmentState(ToolbarFragment fragment) {
		updateTitle(fragment.getTitle());
		setActionVisible(fragment.getShowActionView());
		setTitleClickable(fragment.getShowVane());
		setFilterVisible(fragment.getShowSecAction());
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_fragmnet_container);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// Only the last fragment in the list whose isVisible() is true receives the call.
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isVisible()) {
				((ToolbarFragment)fragment).onActionClick();
				break;
			}
		}
	}

	@Override
	protected void onFilterClick() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isVisible()) {
				// Where the title already opens the secondary action, the filter button runs
				// onTitleChanged (the statistic pages' column choice).
				if (((ToolbarFragment)fragment).getShowVane())
					((ToolbarFragment)fragment).onTitleChanged();
				else
					((ToolbarFragment)fragment).onSecActionClick();
				break;
			}
		}
	}

	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		// Title clicks always go to the page's secondary action, whatever its getShowVane flag.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isVisible()) {
				((ToolbarFragment)fragment).onSecActionClick();
				break;
			}
		}
	}
}
