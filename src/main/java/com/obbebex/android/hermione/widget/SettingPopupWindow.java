/*
 * PopupWindow subclass that declares no members of its own.
 */
package com.obbebex.android.hermione.widget;

import android.widget.PopupWindow;

public class SettingPopupWindow extends PopupWindow {
}
