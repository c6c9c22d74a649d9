package com.garbevan;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Dashboard state shared by every screen: what each web UI page allows (reading it while offline,
 * the header's home and close buttons, the back key), and the lock that holds every button while
 * a room request runs.
 */
public class Global {

	public enum Buttons {
		HOME,
		CLOSE,
		BACK
	}

	/**
	 * What one page of the web UI allows.
	 */
	public static final class PageCache {
		private final boolean mOfflineReadable;
		private final EnumSet<Buttons> mButtons;

		private PageCache(boolean offlineReadable, EnumSet<Buttons> buttons) {
			mOfflineReadable = offlineReadable;
			mButtons = buttons;
		}
	}

	private static final Map<String, PageCache> sPages = new HashMap<String, PageCache>();
	private static boolean sButtonsLocked;

	public static synchronized void init() {
		sPages.clear();
		sButtonsLocked = false;
		EnumSet<Buttons> all = EnumSet.allOf(Buttons.class);
		EnumSet<Buttons> none = EnumSet.noneOf(Buttons.class);
		// Home offers only closing; achievements and the privacy policy need no server.
		putPage("index.html", true, EnumSet.of(Buttons.CLOSE));
		putPage("achievements.html", true, all);
		putPage("leaderboards.html", false, all);
		putPage("store.html", false, all);
		putPage("merchandisedetail.html", false, all);
		putPage("settings.html", false, all);
		putPage("networkmatch.html", false, all);
		putPage("inlobby.html", false, all);
		// A room is left through the page itself (room/leave), never through the header.
		putPage("inroom.html", false, none);
		putPage("inroom_joined.html", false, none);
		putPage("quickmatch.html", false, none);
		// Registration can be put off; the privacy policy has to be answered.
		putPage("startup.html", false, EnumSet.of(Buttons.CLOSE));
		putPage("startup_userkey.html", false, EnumSet.of(Buttons.CLOSE));
		putPage("privacy_policy.html", true, none);
		putPage("privacy_policy_userkey.html", true, none);
	}

	private static void putPage(String page, boolean offlineReadable, EnumSet<Buttons> buttons) {
		sPages.put(page, new PageCache(offlineReadable, buttons));
	}

	/**
	 * The entry for the page a URL shows, looked up by file name without query or fragment, for
	 * example "inroom.html" for "file:///.../inroom.html?room_id=3"; null for a null URL or an
	 * unknown page.
	 */
	public static synchronized PageCache getPageCache(String url) {
		if (url == null) {
			return null;
		}
		String page = url.split("[?#]", 2)[0];
		return sPages.get(page.substring(page.lastIndexOf('/') + 1));
	}

	public static boolean canOfflineReadable(String url) {
		PageCache cache = getPageCache(url);
		return cache != null && cache.mOfflineReadable;
	}

	/**
	 * False for every button while the buttons are locked.
	 * @throws IllegalArgumentException when the URL shows no known page
	 */
	public static synchronized boolean checkCanUseButtons(Buttons button, String url) {
		PageCache cache = getPageCache(url);
		if (cache == null) {
			throw new IllegalArgumentException("Unknown page: " + url);
		}
		return !sButtonsLocked && cache.mButtons.contains(button);
	}

	/**
	 * The tag only names the caller in the log: one unlock releases the lock whoever set it.
	 */
	public static synchronized void setButtonsLock(boolean lock, String tag) {
		PNLog.d(LogFilter.UI, (lock ? "Lock" : "Unlock") + " buttons. " + tag);
		sButtonsLocked = lock;
	}
}
