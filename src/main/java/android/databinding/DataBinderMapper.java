/*
 * Maps a layout id to its generated binding class. Only dashboard_item is known, and it is bound
 * to the given view and component; any other id gives null.
 */
package android.databinding;

import com.fennolor.kidsunited.R;
import com.fennolor.kidsunited.databinding.DashboardItemBinding;

/**
 * As data binding generates it (the members that ViewDataBinding and DataBindingUtil use here):
 * the binding class of each data binding layout.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 21;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        switch (layoutId) {
            case R.layout.dashboard_item:
                return DashboardItemBinding.bind(view, bindingComponent);
        }
        return null;
    }
}
