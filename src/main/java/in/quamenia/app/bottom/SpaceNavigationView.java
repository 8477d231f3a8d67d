package in.quamenia.app.bottom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.quamenia.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom navigation bar: items (icon over name) on both sides of a round centre button. The first
 * half of the items sits left of the button and the rest right of it. The selected item is drawn
 * in the active colour and the others in the inactive colour. Taps are reported to the
 * SpaceOnClickListener: a tap on another item selects it and calls onItemClick, a tap on the
 * selected item calls onItemReselected, and the centre button calls onCentreButtonClick. Each item
 * view carries its name as tag, so it can be found with findViewWithTag(name).
 */
public class SpaceNavigationView extends FrameLayout {

    private static final String STATE_SUPER = "superState";
    private static final String STATE_CURRENT_ITEM = "currentItem";

    private final List<String> itemNames = new ArrayList<>();
    private final List<Integer> itemIcons = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();

    private final LinearLayout bar;
    private final CentreButton centreButton;
    private final int activeColor;
    private final int inactiveColor;

    private SpaceOnClickListener spaceOnClickListener;
    /**
     * Index of the selected item; -1 until the first item is added, which is then selected.
     */
    private int currentItem = -1;

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activeColor = ContextCompat.getColor(context, R.color.home_nav_active);
        inactiveColor = ContextCompat.getColor(context, R.color.home_nav_inactive);
        int barHeight = getResources().getDimensionPixelSize(R.dimen.home_nav_bar_height);
        int overhang = getResources().getDimensionPixelSize(R.dimen.home_nav_overhang);

        // The bar fills the bottom; the button stands out of it by the overhang at the top.
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(ContextCompat.getColor(context, R.color.home_nav_background));
        LayoutParams barParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight, Gravity.BOTTOM);
        barParams.topMargin = overhang;
        addView(bar, barParams);

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.home_nav_divider));
        LayoutParams dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1), Gravity.TOP);
        dividerParams.topMargin = overhang;
        addView(divider, dividerParams);

        centreButton = new CentreButton(context);
        centreButton.setId(R.id.spaceCentreButton);
        centreButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.home_nav_centre)));
        centreButton.setContentDescription(context.getString(R.string.home_capture));
        centreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (spaceOnClickListener != null) {
                    spaceOnClickListener.onCentreButtonClick();
                }
            }
        });
        addView(centreButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Adds an item at the end. The items are laid out again, so the centre button stays in the
     * middle.
     */
    public void addSpaceItem(String itemName, int itemIcon) {
        itemNames.add(itemName);
        itemIcons.add(itemIcon);
        if (currentItem < 0) {
            currentItem = 0;
        }
        buildItems();
    }

    public void setCentreButtonIcon(int centreButtonIcon) {
        centreButton.setImageResource(centreButtonIcon);
    }

    public void setSpaceOnClickListener(SpaceOnClickListener spaceOnClickListener) {
        this.spaceOnClickListener = spaceOnClickListener;
    }

    /**
     * Marks the item at index as selected without calling the listener; the caller shows the
     * matching screen itself.
     */
    public void changeCurrentItem(int index) {
        if (index < 0 || index >= itemNames.size()) {
            throw new IllegalArgumentException("No navigation item at index " + index + " of " + itemNames.size());
        }
        currentItem = index;
        updateSelection();
    }

    /**
     * The bar also slides away on vertical scrolls and above snackbars when it sits in a
     * CoordinatorLayout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams
                && ((CoordinatorLayout.LayoutParams) params).getBehavior() == null) {
            ((CoordinatorLayout.LayoutParams) params).setBehavior(new SpaceNavigationViewBehavior<SpaceNavigationView>());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putInt(STATE_CURRENT_ITEM, currentItem);
        return state;
    }

    /**
     * The selection comes back after a configuration change, matching the screen the fragment
     * manager restores.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
            int restored = bundle.getInt(STATE_CURRENT_ITEM, currentItem);
            if (restored >= 0 && restored < itemNames.size()) {
                currentItem = restored;
                updateSelection();
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private void buildItems() {
        bar.removeAllViews();
        itemViews.clear();
        // With four items: 0 and 1 on the left, the gap under the centre button, 2 and 3 on the
        // right. An odd count puts the extra item on the left.
        int leftCount = (itemNames.size() + 1) / 2;
        for (int i = 0; i < itemNames.size(); i++) {
            if (i == leftCount) {
                addCentreGap();
            }
            View item = createItemView(i);
            itemViews.add(item);
            bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        if (leftCount == itemNames.size()) {
            addCentreGap();
        }
        updateSelection();
    }

    private void addCentreGap() {
        bar.addView(new View(getContext()), new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.home_nav_centre_gap), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private View createItemView(final int index) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setClickable(true);
        item.setTag(itemNames.get(index));
        item.setContentDescription(itemNames.get(index));

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(itemIcons.get(index));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.home_nav_icon_size);
        item.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView name = new TextView(getContext());
        name.setText(itemNames.get(index));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setSingleLine(true);
        name.setGravity(Gravity.CENTER);
        item.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemTapped(index);
            }
        });
        return item;
    }

    private void onItemTapped(int index) {
        if (index == currentItem) {
            if (spaceOnClickListener != null) {
                spaceOnClickListener.onItemReselected(index, itemNames.get(index));
            }
            return;
        }
        currentItem = index;
        updateSelection();
        if (spaceOnClickListener != null) {
            spaceOnClickListener.onItemClick(index, itemNames.get(index));
        }
    }

    private void updateSelection() {
        for (int i = 0; i < itemViews.size(); i++) {
            LinearLayout item = (LinearLayout) itemViews.get(i);
            int color = i == currentItem ? activeColor : inactiveColor;
            ((ImageView) item.getChildAt(0)).setColorFilter(color);
            TextView name = (TextView) item.getChildAt(1);
            name.setTextColor(color);
            item.setSelected(i == currentItem);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
