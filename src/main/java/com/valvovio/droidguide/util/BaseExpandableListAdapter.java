/*
 * Adds child view types to expandable list adapters, storing the type in each view's id so a
 * recycled convertView is reused only when its type matches.
 */
package com.valvovio.droidguide.util;

import android.view.View;

public abstract class BaseExpandableListAdapter extends
    android.widget.BaseExpandableListAdapter {

  protected View getViewIfTypeIs(View convertView, int childType) {
    // A null convertView, or one tagged with another type, yields null, and the caller must then
    // build a new view.
    if (convertView != null && convertView.getId() == childType) {
      return convertView;
    }
    return null;
  }

  protected void setViewType(View view, int childType) {
    view.setId(childType);
  }

  public abstract int getChildTypeCount();

  public abstract int getChildType(int groupPosition, int childPosition);
}
