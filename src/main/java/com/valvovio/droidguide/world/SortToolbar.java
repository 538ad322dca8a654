/*
 * Horizontal bar that picks up SortButton children as they are added and wires each one to select
 * itself on click. Selection keeps at most one button checked and reports the selected button's id
 * to a listener. Whenever the visible buttons change, it marks the first and last visible buttons
 * and hides the whole bar when at most one is visible. A VISIBLE result is applied only if callers
 * last asked for VISIBLE, but GONE is always applied.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar with sort buttons.
 */
public class SortToolbar extends LinearLayout {

  /**
   * Buttons in the order they were added; the removal callback leaves this list unchanged.
   */
  private List<SortButton> buttons = new ArrayList<SortButton>();
  /**
   * Null until the first selection.
   */
  private SortButton selectedButton;

  // Allows us to discriminate between setting the visibility of all the buttons to gone
  private int preferredVisibility;
  
  /**
   * Listener for when a sort order is selected.
   */
  public interface OnSortSelectedListener {
    public void onSortSelected(int resId);
  }

  /**
   * No-op default, so selection can notify without a null check until a listener is set.
   */
  private OnSortSelectedListener listener = new OnSortSelectedListener() {
    public void onSortSelected(int resId) {
    }
  };

  public SortToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOrientation(LinearLayout.HORIZONTAL);
    // Buttons are registered only through this callback; children that are not SortButtons are
    // ignored.
    setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      public void onChildViewRemoved(View parent, View child) {
      }

      public void onChildViewAdded(View parent, View child) {
        if (child instanceof SortButton) {
          final SortButton button = (SortButton) child;
          button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              setSelectedButton(button);
            }
          });
          buttons.add(button);
          updateFirstAndLastButtons();
        }
      }
    });
  }
  
  public SortToolbar(Context context) {
    this(context, null);
  }

  /**
   * Example: buttons A, B and C with B gone makes A first and C last, counts 2, and allows the bar
   * to show. With only A visible, A is both first and last and the bar becomes GONE. INVISIBLE
   * buttons are skipped, like GONE ones.
   */
  private void updateFirstAndLastButtons() {
    // Toolbar is only visible if more than one button is visible.
    int visibleButtonCount = 0;
    boolean firstVisibleButtonHasBeenSet = false;
    SortButton lastButton = null;
    for (SortButton button:buttons) {
      // we only care about the visible ones
      if (button.getVisibility() == View.VISIBLE) {
        visibleButtonCount++;
        if (!firstVisibleButtonHasBeenSet) {
          button.setFirst(true);
          firstVisibleButtonHasBeenSet = true;
        }
        else {
          button.setFirst(false);
        }
        // Every visible button is cleared and only the final one is set, so hidden buttons keep
        // their old flags.
        button.setLast(false);
        lastButton = button;
      }
    }
    if (lastButton != null) {
      lastButton.setLast(true);
    }
    int visibility = (visibleButtonCount <= 1) ? View.GONE : View.VISIBLE;
    maybeSetVisibility(visibility);
  }
  
  /**
   * Calls the superclass directly so internal changes do not overwrite preferredVisibility. Before
   * any setVisibility call the field is 0, which equals View.VISIBLE, so the bar may show.
   */
  private void maybeSetVisibility(int visibility) {
    if (visibility == View.GONE || visibility == preferredVisibility) {
      super.setVisibility(visibility);
    }
  }
  
  /**
   * Unchecks the previous button and notifies the listener even when the same button is selected
   * again.
   */
  private void setSelectedButton(SortButton button) {
    if (selectedButton != null) {
      selectedButton.setChecked(false);
    }
    selectedButton = button;
    selectedButton.setChecked(true);
    triggerOnSortSelected();
  }

  private void triggerOnSortSelected() {
    listener.onSortSelected(selectedButton.getId());
  }

  public void setOnSortSelectedListener(OnSortSelectedListener listener) {
    this.listener = listener;
  }

  /**
   * Returns false for an unknown id or a GONE button. An INVISIBLE button can still be selected.
   */
  public boolean setSelectedButton(int resId) {
    for (SortButton button: buttons) {
      if (button.getId() == resId) {
        if (button.getVisibility() == View.GONE) {
          break;  // so that we return false properly, don't count hidden buttons
        }
        setSelectedButton(button);
        return true;
      }
    }
    return false;
  }

  /**
   * Acts on the first button with a matching id only, then refreshes the first/last flags and the
   * bar's visibility.
   */
  public void hideButton(int resId) {
    for (SortButton button : buttons) {
      if (button.getId() == resId) {
        button.setVisibility(View.GONE);
        updateFirstAndLastButtons();
        break;
      }
    }
  }

  public void showButton(int resId) {
    for (SortButton button : buttons) {
      if (button.getId() == resId) {
        button.setVisibility(View.VISIBLE);
        updateFirstAndLastButtons();
        break;
      }
    }
  }
  
  /**
   * Records what the caller asked for, which maybeSetVisibility uses to decide whether the bar may
   * show.
   */
  @Override
  public void setVisibility(int visibility) {
    preferredVisibility = visibility;
    super.setVisibility(visibility);
  }
}
