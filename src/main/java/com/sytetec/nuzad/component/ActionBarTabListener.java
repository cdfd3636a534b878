/*
 * Connects one ActionBar tab to one Fragment class and keeps a single instance, tagged with the
 * class name, under android.R.id.content. The constructor finds an instance left in the
 * FragmentManager and detaches it. Tab selection then adds the fragment the first time and
 * attaches it again later, and unselecting detaches it, so its state is kept between switches.
 */
package com.sytetec.nuzad.component;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * ActionBar 标签页监听：选中时创建（首次）或重新挂上对应的 Fragment，放在 android.R.id.content 中；
 * 取消选中时把它卸下，再次选中时不会重新创建。
 */
public class ActionBarTabListener<T extends Fragment> implements ActionBar.TabListener {

    private Fragment mFragment;
    private final Activity mActivity;
    private final Class<T> mClass;
    /** Fragment 的标签，用类名 */
    private final String mTag;

    public ActionBarTabListener(Activity activity, Class<T> clz) {
        mActivity = activity;
        mClass = clz;
        mTag = clz.getName();
        // An instance with this tag can already exist, for example after the activity is
        // recreated; it is detached so it stays hidden until its tab is selected.
        mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
        if (mFragment != null && !mFragment.isDetached()) {
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            ft.detach(mFragment);
            ft.commit();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment == null) {
            // Created only on the first selection; later selections reuse the same instance.
            mFragment = Fragment.instantiate(mActivity, mClass.getName());
            // The ActionBar commits ft itself, so these callbacks only queue operations.
            ft.add(android.R.id.content, mFragment, mTag);
        } else {
            ft.attach(mFragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment != null) {
            ft.detach(mFragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // 重复点选当前标签不做处理
    }
}
