package in.quamenia.app.activities;

import android.support.v4.app.Fragment;

import in.quamenia.app.R;
import in.quamenia.app.fragments.VideoNotUploadFragment;
import in.quamenia.app.fragments.VideoUploadFragment;

/**
 * The signed-in user's videos in two tabs: page 0 those not yet uploaded, page 1 the uploaded
 * ones. Otherwise it behaves as MyClicksTab.
 */
public class MyRecordingsTab extends MyClicksTab {

    @Override
    protected int titleId() {
        return R.string.home_title_my_recordings;
    }

    @Override
    protected Fragment createPage(int position) {
        if (position == 0) {
            return new VideoNotUploadFragment();
        }
        return new VideoUploadFragment();
    }
}
