/*
 * Header item for a row that also carries a drawable resource ID for an icon, with ICON_NONE (-1)
 * meaning no icon; the name-only constructors leave it at ICON_NONE.
 */
package com.teldatec.gamesfeed.forTV;

import androidx.leanback.widget.HeaderItem;

public class IconHeaderItem extends HeaderItem {
  private static final String TAG = IconHeaderItem.class.getSimpleName();

  public static final int ICON_NONE = -1;

  private int mIconResId = ICON_NONE;

  public IconHeaderItem(long id, String name, int iconResId) {
    super(id, name);
    mIconResId = iconResId;
  }

  public IconHeaderItem(String name) {
    super(name);
  }

  public IconHeaderItem(long id, String name) {
    this(id, name, ICON_NONE);
  }

  public int getIconResId() {
    return mIconResId;
  }

  public void setIconResId(int iconResId) {
    mIconResId = iconResId;
  }
}
