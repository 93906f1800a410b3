/*
 * Pages a list of fragments in a view pager. Page titles come from a parallel list of title bars
 * at the same index, so titles needs at least as many entries as fragments, or getPageTitle fails.
 */
package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.priritor.special.models.DougouSubTitleBar;

import java.util.ArrayList;
import java.util.List;

public class DougouPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<? extends Fragment> fragments = new ArrayList<Fragment>();
	private List<DougouSubTitleBar> titles = new ArrayList<DougouSubTitleBar>();

	public DougouPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setFragments(ArrayList<? extends Fragment> fragments) {
		// The list is replaced, not copied. After the pager is notified, getItemPosition drops
		// pages whose fragment is no longer in the new list.
		this.fragments = fragments;
	}

	public void setTitles(List<DougouSubTitleBar> titles) {
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	// A page whose fragment left the list is removed, so a rebuilt list shows its new fragments.
	@Override
	public int getItemPosition(Object object) {
		int position = fragments.indexOf(object);
		return position < 0 ? POSITION_NONE : position;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position).getTitle();
	}
}
