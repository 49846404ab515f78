/*
 * Lazily creates and caches the views MainActivity shows, one per ViewFlag. getDigMobiView builds
 * a view through the matching class's getInstance on its first request and returns the cached one
 * afterwards. getAllViews returns only the views built so far.
 */
package cn.melrinex.android.view;

import cn.melrinex.android.Constants;
import cn.melrinex.android.MainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明: MainActivity显示的View的帮助类
 */
public class ViewHelper implements Constants {

    public enum ViewFlag {
        FavouriteView, SearchHistory, EnterCodeView, ScanCodeView, MoreView,SettingView
    }

    private MainActivity mContext;
    private static ViewHelper sViewHelper;

    /**
     * Cache keyed by flag; because it is a HashMap, getAllViews returns the views in no defined
     * order.
     */
    Map<ViewFlag, DigMobiView> viewMap = new HashMap<ViewFlag, DigMobiView>();

    private ViewHelper(MainActivity context) {
        mContext = context;
    }

    /**
     * Each call builds a new helper with an empty cache, so a view is reused only among callers
     * holding the same helper.
     */
    public static ViewHelper getInstance(MainActivity context) {
        return new ViewHelper(context);
    }

    public DigMobiView[] getAllViews(){
        return viewMap.values().toArray(new DigMobiView[0]);
    }

    public DigMobiView getDigMobiView(ViewFlag viewFlag) {
        DigMobiView digMobiView = null;
        // containsKey is checked rather than null, so whatever was stored for a flag, even null,
        // is returned without calling getInstance again.
        if (viewMap.containsKey(viewFlag)) {
            digMobiView = viewMap.get(viewFlag);
        } else {
            switch (viewFlag) {
                case FavouriteView: {
                    digMobiView = FavouriteView.getInstance(mContext);
                }
                break;
                case SearchHistory: {
                    digMobiView = SearchHistory.getInstance(mContext);
                }
                break;
                case EnterCodeView: {
                    digMobiView = EnterCodeView.getInstance(mContext);
                }
                break;
                case ScanCodeView: {
                    digMobiView = ScanCodeView.getInstance(mContext);

                }
                break;
                case MoreView: {
                    digMobiView = MoreView.getInstance(mContext);
                }break;

                case SettingView: {
                    digMobiView = SettingView.getInstance(mContext);
                }break;
            }
            viewMap.put(viewFlag, digMobiView);
        }

        return digMobiView;
    }


}
