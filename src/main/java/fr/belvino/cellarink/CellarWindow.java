/*
 * Builds the activity's root views and manages the system bars. show wraps content in a
 * paper-coloured stage inside a host frame; from API 35 it draws edge to edge, pads the stage by
 * the insets and paints a tray behind the navigation bar. enterIntro hides the bars and extends
 * content into the cutout, returning a Runnable that restores the saved flags and cutout mode.
 */
package fr.belvino.cellarink;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

final class CellarWindow {
	static FrameLayout show(Activity activity, View content) {
		FrameLayout stage = new FrameLayout(activity);
		stage.setBackgroundColor(activity.getColor(R.color.paper));
		stage.addView(content);
		// Requests dark navigation icons to suit the light background.
		activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) activity.getWindow().setNavigationBarContrastEnforced(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			activity.getWindow().setDecorFitsSystemWindows(false);
			View tray = new View(activity);
			tray.setBackgroundColor(activity.getColor(R.color.bottom_bar));
			// Zero-sized until the first insets arrive and the listener sets real geometry.
			FrameLayout.LayoutParams trayGeometry = new FrameLayout.LayoutParams(0, 0);
			// The tray's negative margins place it inside the padding, and clipToPadding false
			// lets it draw there.
			stage.setClipToPadding(false);
			stage.addView(tray, trayGeometry);
			stage.setOnApplyWindowInsetsListener((view, insets) -> {
				Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
				Insets extra = insets.getInsets(WindowInsets.Type.navigationBars());
				view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
				// A bottom bar gives a full-width strip of its height at the bottom; otherwise a
				// full-height strip sits on the inset side, e.g. extra.left 48 gives LEFT and
				// width 48.
				trayGeometry.gravity = extra.bottom > 0 ? Gravity.BOTTOM : (extra.left > 0 ? Gravity.LEFT : Gravity.RIGHT);
				trayGeometry.setMargins(-safe.left, -safe.top, -safe.right, -safe.bottom);
				trayGeometry.width = extra.bottom > 0 ? FrameLayout.LayoutParams.MATCH_PARENT : Math.max(extra.left, extra.right);
				trayGeometry.height = extra.bottom > 0 ? extra.bottom : FrameLayout.LayoutParams.MATCH_PARENT;
				tray.setLayoutParams(trayGeometry);
				// The stage padding already accounts for the insets, so consuming them keeps
				// content from applying them again.
				return WindowInsets.CONSUMED;
			});
		}
		FrameLayout host = new FrameLayout(activity);
		host.addView(stage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		activity.setContentView(host);
		return host;
	}

	static Runnable enterIntro(Activity activity) {
		Window window = activity.getWindow();
		View decor = window.getDecorView();
		// Saved so the returned Runnable can put back exactly these flags on older releases.
		int systemUi = decor.getSystemUiVisibility();
		int cutout = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams attributes = window.getAttributes();
			cutout = attributes.layoutInDisplayCutoutMode;
			// ALWAYS requires API 30; SHORT_EDGES is used on 28 and 29.
			attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(attributes);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = window.getInsetsController();
			if (controller != null) controller.hide(WindowInsets.Type.systemBars());
		} else {
			decor.setSystemUiVisibility(systemUi | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		// An effectively final copy for the lambda, since cutout is reassigned.
		int previousCutout = cutout;
		return () -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowInsetsController controller = window.getInsetsController();
				if (controller != null) controller.show(WindowInsets.Type.systemBars());
			} else {
				decor.setSystemUiVisibility(systemUi);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WindowManager.LayoutParams attributes = window.getAttributes();
				attributes.layoutInDisplayCutoutMode = previousCutout;
				window.setAttributes(attributes);
			}
			// Triggers a new insets pass so show's listener re-pads for the returned bars.
			decor.requestApplyInsets();
		};
	}
}
