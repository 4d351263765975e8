/*
 * Launches the app under Robolectric and prints the tab count, the Home screen's class and title,
 * and each category name once they load.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.selsadex.stclassifieds.business.Category;
import com.selsadex.stclassifieds.gui.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the app under Robolectric and prints what the user sees. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainTabActivity main = launch();
		TabWidget tabs = main.getTabHost().getTabWidget();
		System.out.println("Main tabs: " + tabs.getTabCount());
		Activity home = screen(main, "TAB_HOME");
		System.out.println("Home tab: " + home.getClass().getSimpleName() + ", title "
				+ ((TextView) home.findViewById(R.id.txtCustomLabel)).getText());
		ListView list = (ListView) home.findViewById(R.id.home_category_list);
		// Waits for at least one category, since they load after launch.
		waitUntil("categories", () -> list.getAdapter().getCount() > 0);
		ListAdapter categories = list.getAdapter();
		for (int i = 0; i < categories.getCount(); i++) {
			// Each adapter item is a Category, printed by name.
			System.out.println("  category: " + ((Category) categories.getItem(i)).getName());
		}
	}
}
