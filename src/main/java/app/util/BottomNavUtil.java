package app.util;

import android.annotation.SuppressLint;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;

import java.lang.reflect.Field;

public class BottomNavUtil {

    /**
     * Disable shift mode of bottom navigation view
     *
     * @param view the bottom navigation view to disable shift mode
     */
    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView view) {
        // Any reflection or cast failure is swallowed, which leaves the view as it was up to that
        // point.
        try {
            if (view.getChildCount() > 0) {
                BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
                // the menu view's shifting flag (support 28.0.0: itemHorizontalTranslationEnabled) is cleared
                for (Field field : menuView.getClass().getDeclaredFields()) {
                    if(field.getType() == boolean.class && "itemHorizontalTranslationEnabled".equals(field.getName())) {
                        field.setAccessible(true);
                        field.setBoolean(menuView, false);
                        break;
                    }
                }
                for (int i = 0; i < menuView.getChildCount(); i++) {
                    // Every menu child must be an item view. A ClassCastException here stops the
                    // remaining items.
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    item.setShifting(false);
                    // set once again checked value, so view will be updated
                    item.setChecked(item.getItemData().isChecked());
                    item.setPadding(0, 0, 0, 0);
                }
            }
        } catch (Exception e) {
        }
    }
}
