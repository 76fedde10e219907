/*
 * Maps the dashboard_item layout's views to fields once, at construction, and tracks a single
 * dirty flag. The layout declares no variables, so executeBindings only clears that flag. inflate
 * goes through DataBindingUtil, while bind first checks the root view's tag and then calls the
 * constructor.
 */
package com.fennolor.kidsunited.databinding;

import com.fennolor.kidsunited.R;

/**
 * The binding of layout dashboard_item, as data binding generates it: views with ids, no
 * variables.
 */
public class DashboardItemBinding extends android.databinding.ViewDataBinding  {

    /**
     * Null because the layout includes no other layouts.
     */
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its index in the array that mapBindings fills. Index 0 is the root,
        // which has no entry here.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.item_image, 1);
        sViewsWithIds.put(R.id.item_title, 2);
    }
    // views
    public final android.widget.ImageView itemImage;
    public final android.support.v7.widget.CardView itemRoot;
    public final android.widget.TextView itemTitle;

    public DashboardItemBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        super(bindingComponent, root, 0);
        // 3 is the number of views to collect: the root and the two views with ids.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.itemImage = (android.widget.ImageView) bindings[1];
        this.itemRoot = (android.support.v7.widget.CardView) bindings[0];
        // mapBindings has already read the root's layout tag. Clearing it and calling setRootTag
        // makes the root hold this binding instead.
        this.itemRoot.setTag(null);
        this.itemTitle = (android.widget.TextView) bindings[2];
        setRootTag(root);
        // Marks the binding dirty and requests a rebind, so executeBindings runs once.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit is enough because there are no variables to track separately.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, because there is no variable to set.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    public static DashboardItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return android.databinding.DataBindingUtil.<DashboardItemBinding>inflate(inflater, R.layout.dashboard_item, root, attachToRoot);
    }
    public static DashboardItemBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Checks the tag that data binding writes on this layout's root; a view from another
        // layout throws.
        if (!"layout/dashboard_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DashboardItemBinding(bindingComponent, view);
    }
}
