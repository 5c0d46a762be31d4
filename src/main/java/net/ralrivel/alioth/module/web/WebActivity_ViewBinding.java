/*
 * Fills WebActivity's view fields from its inflated layout: the same set bound for WebActivity1,
 * plus mLayoutCameraView. Each lookup requires the id to exist and the view to have the listed
 * type; otherwise the error names the field. No click listeners are attached, so unbind only nulls
 * the fields and the target reference, and calling it twice throws IllegalStateException.
 */
package net.ralrivel.alioth.module.web;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.ralrivel.alioth.R;

public class WebActivity_ViewBinding<T extends WebActivity> implements Unbinder {
  protected T target;

  @UiThread
  public WebActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mWebView'", ZpWebView.class);
    target.layoutNoNetwork = Utils.findRequiredViewAsType(source, R.id.layout_no_network, "field 'layoutNoNetwork'", RelativeLayout.class);
    target.splashLogo = Utils.findRequiredViewAsType(source, R.id.splash_logo, "field 'splashLogo'", ImageView.class);
    target.splashTxt = Utils.findRequiredViewAsType(source, R.id.splash_txt, "field 'splashTxt'", TextView.class);
    target.layoutSplash = Utils.findRequiredViewAsType(source, R.id.layout_splash, "field 'layoutSplash'", RelativeLayout.class);
    target.btnReload = Utils.findRequiredViewAsType(source, R.id.btn_reload, "field 'btnReload'", Button.class);
    target.mLayoutVideoView = Utils.findRequiredViewAsType(source, R.id.layout_video_view, "field 'mLayoutVideoView'", FrameLayout.class);
    // layout_camera_view must exist in this activity's layout, since it is required like the other
    // views.
    target.mLayoutCameraView = Utils.findRequiredViewAsType(source, R.id.layout_camera_view, "field 'mLayoutCameraView'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mWebView = null;
    target.layoutNoNetwork = null;
    target.splashLogo = null;
    target.splashTxt = null;
    target.layoutSplash = null;
    target.btnReload = null;
    target.mLayoutVideoView = null;
    target.mLayoutCameraView = null;

    // Clearing target last makes any later unbind hit the check above.
    this.target = null;
  }
}
