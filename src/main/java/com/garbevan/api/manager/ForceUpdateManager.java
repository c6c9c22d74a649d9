/*
 * Asks the user to update the app. updateRecommendation shows an OK dialog. Dismissing it reads
 * the stored market URL and, for a market search URL, sets the saved update flag and opens the
 * store. When the URL is missing or not in that form, or no store activity exists, an error dialog
 * is shown instead, and dismissing it clears the controller's updating-dialog flag.
 * checkUpdateState reads back the saved flag.
 */
package com.garbevan.api.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.parts.GarbevanAlertDialog;

public class ForceUpdateManager {

	public static boolean checkUpdateState() {
		return Preferences.getUpdateStateFlag(GarbevanController.getInstance().getAppContext());
	}

	public static void updateRecommendation() {
		GarbevanController garbevan = GarbevanController.getInstance();
		Context context = GarbevanController.getInstance().getAppContext();
		GarbevanAlertDialog dialog = new GarbevanAlertDialog(
			GarbevanController.getInstance().getCurrentActivity(),
			null, null,
			garbevan.getConfig().mGameTitle,
			context.getString(R.string.PN_UI_Click_here_to_get_new_version),
			GarbevanAlertDialog.GarbevanAlertType.OK);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				Context context = GarbevanController.getInstance().getAppContext();
				String url = Preferences.getGameInfomation(context).getMarketURL();
				// A null URL or one without the market search prefix goes to the missing-URL
				// dialog.
				if (url != null && isGooglePlayApp(url)) {
					try {
						// The flag is enabled before the launch, so it stays set even when the
						// launch throws and the missing-store dialog appears.
						Preferences.enableUpdateStateFlag(context);
						MarketUtil.startMarketActivity(context, url);
						// The updating-dialog flag is cleared here only after the store launch
						// returns without throwing.
						garbevan.setShowUpdatingDialog(false);
					} catch (ActivityNotFoundException e) {
						showMissingGooglePlayDialog();
					}
				} else {
					showMissingMarketURLDialog();
				}
			}
		});
		dialog.show();
	}

	private static void showMissingGooglePlayDialog() {
		Context context = GarbevanController.getInstance().getAppContext();
		String title = context.getResources().getString(R.string.PN_ERROR_market_is_not_found);
		String message = context.getResources().getString(R.string.PN_ERROR_google_play_is_not_found);
		GarbevanAlertDialog dialog = new GarbevanAlertDialog(
			GarbevanController.getInstance().getCurrentActivity(),
			null, null,
			title,
			message,
			GarbevanAlertDialog.GarbevanAlertType.OK);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				GarbevanController.getInstance().setShowUpdatingDialog(false);
			}
		});
		dialog.show();
	}

	private static void showMissingMarketURLDialog() {
		Context context = GarbevanController.getInstance().getAppContext();
		String title = context.getResources().getString(R.string.PN_ERROR_market_url_is_not_found_title);
		String message = context.getResources().getString(R.string.PN_ERROR_market_url_is_not_found_message);
		GarbevanAlertDialog dialog = new GarbevanAlertDialog(
			GarbevanController.getInstance().getCurrentActivity(),
			null, null,
			title,
			message,
			GarbevanAlertDialog.GarbevanAlertType.OK);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				GarbevanController.getInstance().setShowUpdatingDialog(false);
			}
		});
		dialog.show();
	}

	private static boolean isGooglePlayApp(String url) {
		if (url.indexOf("market://search?q=pname:") == 0) {
			return true;
		} else {
			return false;
		}
	}
}
