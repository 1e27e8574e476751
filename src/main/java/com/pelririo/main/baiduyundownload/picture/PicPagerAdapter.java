/*
 * Feeds the picture viewer's pager one PicItemFragment per collected picture, held in an in-memory
 * list that addFiles fills in arrival order. The other methods map between positions and files.
 */
package com.pelririo.main.baiduyundownload.picture;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import java.util.ArrayList;
import java.util.List;

public class PicPagerAdapter extends FragmentStatePagerAdapter {


    private List<CloudFile> files = new ArrayList<>();

    /**
     * @param fragmentManager Activity中的fragmentManager管理器
     */
    public PicPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * 为指定位置创建图片页面
     */
    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call, carrying its file as a serialized argument.
        return PicItemFragment.newInstance(files.get(position));
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position < 0 || position >= files.size()) {
            return "";
        } else {
            return files.get(position).getDisplayName();
        }
    }

    public CloudFile getFileAt(int position) {
        if (position < 0 || position >= files.size()) {
            return null;
        } else {
            return files.get(position);
        }
    }

    public void addFiles( List<CloudFile> files) {
        if (files == null || files.size() == 0) {
            return;
        }
        for (CloudFile file : files) {
            // Only category 3 files are kept, so positions index this filtered list, not the
            // folder listing. The pager is not notified here; the viewer attaches the adapter only
            // after the last page.
            if (file.getCategory() == 3) {
                this.files.add(file);
            }
        }
    }

    public int
    findPosition( CloudFile file) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getPath().equals(file.getPath())) {
                return i;
            }
        }
        // A file not in the list, or an empty list, yields position 0, the first picture.
        return 0;
    }
}
