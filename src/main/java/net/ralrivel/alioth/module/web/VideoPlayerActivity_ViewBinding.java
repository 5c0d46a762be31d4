/*
 * Connects VideoPlayerActivity's views and click handler to its inflated layout, and later
 * disconnects them. The constructor looks up each required view by id, stores it in the activity's
 * field and routes clicks on the cancel and OK views to onViewClicked. unbind clears those fields
 * and listeners and may run only once.
 */
package net.ralrivel.alioth.module.web;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.ralrivel.alioth.R;

public class VideoPlayerActivity_ViewBinding<T extends VideoPlayerActivity> implements Unbinder {
  protected T target;

  /**
   * Held so unbind can detach the click listener that the constructor set.
   */
  private View cancelView;

  private View okView;

  @UiThread
  public VideoPlayerActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // The description string goes into the error thrown when the id is missing from the layout or
    // has the wrong type.
    View cancelView = Utils.findRequiredView(source, R.id.tv_cancel, "field 'mTvCancel' and method 'onViewClicked'");
    target.mTvCancel = Utils.castView(cancelView, R.id.tv_cancel, "field 'mTvCancel'", TextView.class);
    this.cancelView = cancelView;
    // The debouncing listener drops further clicks until the main thread has handled the current
    // one, so onViewClicked does not finish the activity twice from a double tap.
    cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    View okView = Utils.findRequiredView(source, R.id.tv_ok, "field 'mTvOk' and method 'onViewClicked'");
    target.mTvOk = Utils.castView(okView, R.id.tv_ok, "field 'mTvOk'", TextView.class);
    this.okView = okView;
    okView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mVideo = Utils.findRequiredViewAsType(source, R.id.video, "field 'mVideo'", VideoView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTvCancel = null;
    target.mTvOk = null;
    target.mVideo = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
    okView.setOnClickListener(null);
    okView = null;

    this.target = null;
  }
}
