package com.minevia.musicplayer.host;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.activities.MainMusicActivity;
import com.minevia.musicplayer.fragments.AlbumsFragment;
import com.minevia.musicplayer.fragments.FolderFragment;
import com.minevia.musicplayer.fragments.PlayerFragment;
import com.minevia.musicplayer.fragments.PlaylistFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The start: runs the app inside Robolectric on the audio files of the folder given as the first
 * argument, and prints what each of the four tabs shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("musicFolder", new File(args.length > 0 ? args[0] : ".").getAbsolutePath());
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's and Glide's threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        File folder = new File(System.getProperty("musicFolder"));
        assertTrue("no such folder: " + folder, folder.isDirectory());
        MainMusicActivity activity = new Device(folder).start();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        System.out.println("Tabs: " + join(titles));
        System.out.println(titles.get(0) + ": "
                + ((TextView) tab(activity, PlayerFragment.class).findViewById(R.id.songTitle)).getText());
        print(titles.get(1), rows(tab(activity, PlaylistFragment.class), R.id.list_songs));
        print(titles.get(2), rows(tab(activity, FolderFragment.class), R.id.list_folders));
        print(titles.get(3), rows(tab(activity, AlbumsFragment.class), R.id.grid_albums));
    }

    /** The view of the tab that fragmentClass shows. */
    public static View tab(MainMusicActivity activity, Class<? extends Fragment> fragmentClass) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) return fragment.getView();
        }
        throw new IllegalStateException("no tab shows " + fragmentClass.getSimpleName());
    }

    /** The rows of a list or grid as a person reads them: the texts of each row, joined. */
    public static List<String> rows(View tab, int listId) {
        AdapterView<?> list = (AdapterView<?>) tab.findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(join(texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void print(String title, List<String> rows) {
        System.out.println(title + ":");
        for (String row : rows) {
            System.out.println("  " + row);
        }
    }

    private static String join(List<String> texts) {
        StringBuilder joined = new StringBuilder();
        for (String text : texts) {
            joined.append(joined.length() > 0 ? " | " : "").append(text);
        }
        return joined.toString();
    }
}
